/*
 * Reads the device's network country from the telephony service for a country check, and opens a
 * pricing page in the browser; the two helpers share no state.
 */
package midanix.ridemeter.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import io.sentry.android.core.SentryLogcatAdapter

object CountryUtils {

    /**
     * Check if user is in Ethiopia based on the network country code
     */
    @Suppress("MissingPermission")
    fun isUserInEthiopia(context: Context): Boolean {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A missing telephony service or a null country ISO becomes an empty code, so the
            // check returns false instead of throwing.
            val countryCode = tm?.networkCountryIso?.uppercase() ?: ""
            Log.d("CountryUtils", "Detected country code: $countryCode")

            countryCode == "ET"
        } catch (e: Exception) {
            SentryLogcatAdapter.e("CountryUtils", "Error detecting country: ${e.message}")
            false
        }
    }

    /**
     * Open the pricing page in browser
     */
    fun openPricingPage(context: Context) {
        val url = "https://www.app-site.example/pricing"
        // A plain view intent with no extra options bundle hands the page to whatever app handles
        // it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        ContextCompat.startActivity(context, intent, null)
    }
}
