/*
 * Holds fixed social page identifiers. getDiscordPageURL returns a constant invite address and
 * never uses its context argument.
 */
package midanix.ridemeter.utils

import android.content.Context

object SocialUtils {
    fun getDiscordPageURL(requireContext: Context): String {
        return "https://discord.gg/exampleinvite"
    }

    private const val FACEBOOK_PAGE_ID = "examplepage"
    private val FACEBOOK_URL = String.format("https://www.facebook.com/%s", FACEBOOK_PAGE_ID)
    private const val TWITTER_PAGE_ID = "ExamplePage"
}
