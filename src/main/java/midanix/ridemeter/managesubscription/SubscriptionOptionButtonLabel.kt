/*
 * Builds the label content for a subscription button, showing a free-trial text when the offer
 * flag is set or an upgrade text with the page title otherwise, and logs a matching analytics
 * event.
 */
package midanix.ridemeter.managesubscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.google.firebase.analytics.FirebaseAnalytics

import kotlin.jvm.internal.Ref

import midanix.ridemeter.R

/**
 * The flag is a plain Ref rather than Compose state, so it is read only when this lambda composes
 * and changing it alone does not trigger recomposition.
 */
@Suppress("FunctionName")
internal fun SubscriptionOptionButtonLabel(
    isOfferAvailable: Ref.BooleanRef,
    pageModel: SubscriptionPageModel,
): @Composable() (RowScope.() -> Unit) = {
    if (isOfferAvailable.element) {
        Text(stringResource(R.string.start_free_trial))
        // Log button render when the offer exists
        FirebaseAnalytics.getInstance(LocalContext.current).logEvent("offer_available_button", null)
    } else {
        Text(stringResource(R.string.upgrade_to, pageModel.title))
        FirebaseAnalytics.getInstance(LocalContext.current).logEvent("upgrade_button", null)
    }
}
