/*
 * Describes one-off UI actions, such as navigation, toasts, dialer, SMS, sharing and autocomplete
 * launches, as subclasses of one open base type, so a handler can branch on the concrete case.
 */
package midanix.ridemeter.screens.base

import android.location.Location
import midanix.ridemeter.screens.base.uistate.StringWrapper

open class BaseViewEffect {
    data object NavigateBack : BaseViewEffect()

    data class NavigateToRoute(
        val route: Any,
        val clearTop: Boolean = false,
    ) : BaseViewEffect()

    /**
     * Duration takes a Toast length constant and defaults to the short one.
     */
    data class ShowToast(val message: StringWrapper, val duration: Int = android.widget.Toast.LENGTH_SHORT) : BaseViewEffect()
    data class SendSms(val phoneNumber: String) : BaseViewEffect()
    data class StartPhoneCall(val phoneNumber: String) : BaseViewEffect()
    data class NavigateToWebPage(val url: String) : BaseViewEffect()

    data class ShareContent(val content: StringWrapper, val title: String? = null) : BaseViewEffect()
    data object OpenIntercomChat : BaseViewEffect()

    data object ShowStripeOnboardingFlow : BaseViewEffect()
    data object DismissKeyboard : BaseViewEffect()

    /**
     * With no arguments the search requests the default fields and has no location bounds.
     */
    data class LaunchPlacesAutocomplete(
        val config: AutocompleteConfig = AutocompleteConfig(),
        val tag: String? = null,
    ) : BaseViewEffect()

    /**
     * The callback's parameter is nullable, so it must handle the case where no location is
     * returned.
     */
    data class RequestLastKnownLocation(val onLocationRetrieved: (Location?) -> Unit) : BaseViewEffect()
}
