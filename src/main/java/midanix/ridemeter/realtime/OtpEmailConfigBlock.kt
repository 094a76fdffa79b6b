/*
 * Configuration block for an email OTP request that copies the stored address into the config.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.auth.providers.builtin.OTP

internal class OtpEmailConfigBlock(private val email: String) : (OTP.Config) -> Unit {
    override fun invoke(config: OTP.Config) {
        config.email = email
    }
}
