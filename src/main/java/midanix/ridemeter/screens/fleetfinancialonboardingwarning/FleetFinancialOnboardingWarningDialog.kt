/*
 * Renders a dialog body with a groups icon, an arrow and a Stripe logo in a row, then a
 * description, three action buttons and an optional error line, all in a centered, scrollable
 * column. The view model goes to BaseView, which hands a state object to the content lambda. Every
 * text and button below is read from that state. Dismissal leaves through onDismiss, which
 * BaseView receives as its back-navigation callback.
 */
package midanix.ridemeter.screens.fleetfinancialonboardingwarning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.resolve

@Composable
fun FleetFinancialOnboardingWarningDialog(onDismiss: () -> Unit, navController: NavController) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // Factory builds one only when none exists and recompositions reuse it.
    val viewModel = viewModel<FleetFinancialOnboardingWarningViewModel>(factory = FleetFinancialOnboardingWarningViewModel.Factory())

    BaseView(
        testTag = "fleet_financial_onboarding_warning_dialog",
        viewModel = viewModel,
        navController = navController,
        onNavigateBack = onDismiss,
        usesStripeOnboarding = true,
    ) { dialogUiState ->
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Spacing with CenterHorizontally keeps 16dp gaps and centers the group, which is 60 +
            // 16 + 24 + 16 + 60 = 176dp wide.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The background comes before size and padding, so the primary circle fills the
                // full 60dp while the padding insets the glyph to 60 - 2×8 = 44dp.
                Icon(
                    Icons.Filled.Groups,
                    contentDescription = stringResource(R.string.fleet_groups),
                    modifier = Modifier
                        .background(
                            color = MaterialTheme.colorScheme.primary,
                            shape = CircleShape,
                        )
                        .size(60.dp)
                        .padding(8.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = stringResource(R.string.arrow_to),
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
                // tint = null keeps the drawable's own colors instead of recoloring it like the
                // other two icons.
                Icon(
                    painter = painterResource(R.drawable.ic_stripe_circle),
                    tint = null,
                    contentDescription = stringResource(R.string.stripe),
                    modifier = Modifier.size(60.dp),
                )
            }
            // descriptionText is a state value turned into display text by resolve() during
            // composition.
            Text(
                text = dialogUiState.descriptionText.resolve(),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The column also puts its 12dp spacing on both sides of this spacer, so the gap
            // between the description and the first button is 12 + 16 + 12 = 40dp.
            Spacer(Modifier.height(16.dp))
            // The three buttons appear in this fixed order, and each is drawn from its own state
            // object, so labels and actions come from the view model's state.
            midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState(dialogUiState.stripeSetupButton)
            midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState(dialogUiState.deleteFleetButton)
            midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState(dialogUiState.leaveFleetButton)
            // A null errorMessage emits nothing, so the column ends after the buttons. A non-null
            // message is shown as is, without resolve().
            dialogUiState.errorMessage?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
