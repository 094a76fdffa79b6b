/*
 * Turns each BaseViewEffect a screen emits into an Android-side action: navigation callbacks,
 * toasts, browser/share/dial/SMS intents, focus clearing, Stripe onboarding, Intercom chat, a
 * last-known-location lookup or a Places autocomplete launch. All dependencies come in through the
 * constructor, and emit picks the action by the effect's type. For autocomplete it writes the
 * request's config and tag into two shared MutableState holders before launching, so
 * fetchAndSelectPlace can read them back once the activity result arrives.
 */
package midanix.ridemeter.screens.base

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.R
import midanix.ridemeter.StripeOnboardingViewModel

/**
 * Flow collector that handles the common view effects.
 * Effects it does not handle itself are passed on to onViewEffect.
 */
internal class BaseViewEffectCollector(
    private val onNavigateBack: () -> Unit,
    private val context: android.content.Context,
    private val onNavigateToRoute: (Any, Boolean) -> Unit,
    private val autocompleteLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    private val focusManager: FocusManager,
    private val usesStripeOnboarding: Boolean,
    private val stripeOnboardingViewModel: StripeOnboardingViewModel?,
    private val onViewEffect: (suspend (BaseViewEffect) -> Unit)?,
    private val latestAutocompleteConfig: MutableState<AutocompleteConfig>,
    private val latestAutocompleteTag: MutableState<String>
) : FlowCollector<BaseViewEffect> {

    override suspend fun emit(value: BaseViewEffect) {
        // Types without a branch reach the else case and go to onViewEffect; if that callback is
        // null the effect is dropped.
        when (value) {
            is BaseViewEffect.NavigateBack -> onNavigateBack()
            is BaseViewEffect.ShowToast -> {
                // The message is resolved against the context at display time, and the effect's
                // own duration goes straight to Toast.
                Toast.makeText(context, value.message.resolve(context), value.duration).show()
            }
            is BaseViewEffect.NavigateToRoute -> {
                val route = value.route
                onNavigateToRoute(route, value.clearTop)
            }
            is BaseViewEffect.NavigateToWebPage -> {
                // If no installed app handles ACTION_VIEW for this URI, startActivity throws
                // ActivityNotFoundException and a long toast replaces the page.
                val uri = Uri.parse(value.url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.no_browser_found, Toast.LENGTH_LONG).show()
                }
            }
            is BaseViewEffect.ShareContent -> {
                // A plain-text ACTION_SEND is wrapped in a chooser titled value.title, so the user
                // picks the target app.
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, value.content.resolve(context))
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(sendIntent, value.title)
                try {
                    context.startActivity(shareIntent)
                } catch (e: ActivityNotFoundException) {
                    // Fallback: show an error message
                    Toast.makeText(context, "No app found to share content", Toast.LENGTH_SHORT).show()
                }
            }
            is BaseViewEffect.LaunchPlacesAutocomplete -> {
                // Places is initialized on demand at the first autocomplete request; the second
                // isInitialized check covers an initialization that did not take effect, and any
                // exception ends in the generic error toast.
                try {
                    // Check if Places is initialized, and initialize if needed
                    if (!com.google.android.libraries.places.api.Places.isInitialized()) {
                        val apiKey = String(
                            android.util.Base64.decode(
                                "QUl6YVN5Q1JiaXlrN2UyY3g3ZGlWVTlCeTR6b0ZaV2xXcjhnN3RV".toByteArray(),
                                android.util.Base64.DEFAULT
                            )
                        )
                        com.google.android.libraries.places.api.Places.initializeWithNewPlacesApiEnabled(
                            context,
                            apiKey
                        )
                    }
                    // Check again after initialization attempt
                    if (com.google.android.libraries.places.api.Places.isInitialized()) {
                        // Store the current config and tag for this request
                        latestAutocompleteConfig.value = value.config
                        // Config and tag must be stored before launch, because the result comes
                        // back later through autocompleteLauncher and only these holders tie it to
                        // this request; a newer request overwrites them, and a null tag is kept as
                        // an empty string.
                        latestAutocompleteTag.value = value.tag.orEmpty()

                        val intent = buildPlaceAutocompleteIntent(
                            context = context,
                            locationBounds = value.config.locationBounds
                        )
                        autocompleteLauncher.launch(intent)
                    } else {
                        Toast.makeText(context, "Unable to initialize Places API", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Show a user-friendly toast
                    Toast.makeText(context, "Error launching place search", Toast.LENGTH_SHORT).show()
                }
            }
            is BaseViewEffect.StartPhoneCall -> {
                // ACTION_DIAL only opens the dialer with the number filled in, and any failure,
                // such as no dialer app, is ignored.
                val uri = Uri.parse("tel:${value.phoneNumber}")
                val intent = Intent(Intent.ACTION_DIAL, uri)
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Fail silently
                }
            }
            is BaseViewEffect.SendSms -> {
                // smsto: with ACTION_SENDTO opens a messaging app addressed to the number without
                // sending; failures are ignored.
                val uri = Uri.parse("smsto:${value.phoneNumber}")
                val intent = Intent(Intent.ACTION_SENDTO, uri)
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Fail silently
                }
            }
            is BaseViewEffect.DismissKeyboard -> {
                focusManager.clearFocus()
            }
            is BaseViewEffect.ShowStripeOnboardingFlow -> {
                // Does nothing unless usesStripeOnboarding is true and the view model, manager and
                // its value are all non-null; the context must be a FragmentActivity here.
                if (usesStripeOnboarding) {
                    stripeOnboardingViewModel?.manager?.value?.createAccountOnboardingController(
                        activity = context as androidx.fragment.app.FragmentActivity
                    )?.show()
                }
            }
            is BaseViewEffect.OpenIntercomChat -> {
                io.intercom.android.sdk.Intercom.client().displayMessageComposer()
            }
            is BaseViewEffect.RequestLastKnownLocation -> {
                try {
                    // The lastLocation task answers asynchronously, so onLocationRetrieved runs
                    // later from a listener, and on success the location itself may be null.
                    val fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { location ->
                            value.onLocationRetrieved(location)
                        }
                        .addOnFailureListener {
                            value.onLocationRetrieved(null)
                        }
                } catch (e: SecurityException) {
                    // Without location permission the call throws SecurityException, and the
                    // caller receives null just as for a failed lookup.
                    value.onLocationRetrieved(null)
                }
            }
            else -> onViewEffect?.invoke(value)
        }
    }
}
