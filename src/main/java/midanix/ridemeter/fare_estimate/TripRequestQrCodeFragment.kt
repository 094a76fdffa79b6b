/*
 * Hosts a full-screen Compose screen for a trip request QR code, handing it a URL taken from the
 * fragment arguments. It also logs an analytics event whenever the fragment resumes. The action
 * bar is off, and the tag and toolbar title are null.
 */
package midanix.ridemeter.fare_estimate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.google.firebase.analytics.FirebaseAnalytics
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.ui.theme.AppTheme

class TripRequestQrCodeFragment : MeterBaseFragment() {
    override fun isActionBarEnabled() = false

    override fun getTagString(): String? = null

    override fun getToolBarTitle(): String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        ComposeView(requireContext()).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed rather than when the fragment is.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // Throws IllegalStateException when the arguments or this key are absent, so the
            // fragment cannot show anything without a URL.
            val qrCodeUrl = checkNotNull(arguments?.getString(TRIP_ESTIMATE_QR_CODE_ARG))

            setContent {
                AppTheme {
                    TripRequestQrCodeScreen(
                        qrCodeUrl = qrCodeUrl,
                    )
                }
            }
        }

    override fun onResume() {
        super.onResume()

        // Logged in onResume, so it fires again each time the screen returns to the foreground,
        // not only on first display.
        FirebaseAnalytics.getInstance(requireContext()).logEvent("trip_estimate_search", null)
    }

    companion object {
        private const val TRIP_ESTIMATE_QR_CODE_ARG = "trip_request_qr_code_url"
    }
}
