/*
 * Renders the onboarding screen that asks about notifications: a centred prompt, a full-width
 * enable button and an underlined skip link. PermissionStepContent picks the screen by step, and
 * every step currently leads to NotificationPermissionStep. That composable reads the stored
 * answer for uiState.currentStep from quizSelections and passes each tap to the view model as the
 * string "enable" or "skip". Besides a remembered interaction source, it keeps no state of its
 * own, so the highlighted choice comes entirely from the view model's state.
 */
package midanix.ridemeter.screens.onboarding.stepcontent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.screens.onboarding.OnboardingStep
import midanix.ridemeter.screens.onboarding.OnboardingUiState
import midanix.ridemeter.screens.onboarding.OnboardingViewModel
import midanix.ridemeter.screens.onboarding.QuizSelection

@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun PermissionStepContent(
    step: OnboardingStep,
    uiState: OnboardingUiState,
    viewModel: OnboardingViewModel,
) {
    // Both branches render the same step, so a step other than PERMISSION_NOTIFICATIONS still
    // shows the notification prompt.
    when (step) {
        OnboardingStep.PERMISSION_NOTIFICATIONS ->
            NotificationPermissionStep(uiState, viewModel)

        else -> NotificationPermissionStep(uiState, viewModel)
    }
}

@Composable
private fun NotificationPermissionStep(
    state: OnboardingUiState,
    model: OnboardingViewModel,
) {
    // The as? cast yields null when nothing is stored for this step or the entry is another
    // QuizSelection kind; choice is then null and the skip link keeps its default colour.
    val selection = state.quizSelections[state.currentStep] as? QuizSelection.PermissionChoice
    val choice = selection?.choice

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(32.dp),
        modifier = Modifier.padding(horizontal = 16.dp),
    ) {
        // The prompt comes from the current step's config, and its line height is stretched by
        // 1.2, so a 32sp headline line height becomes 38.4sp.
        Text(
            text = stringResource(state.currentStepConfig.mainPromptStringRes),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface,
            lineHeight = MaterialTheme.typography.headlineMedium.lineHeight * 1.2,
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tapping sends "enable"; unlike the skip link, the button's colours do not change
            // with the stored choice.
            androidx.compose.material3.Button(
                onClick = { model.onPermissionChoiceSelected("enable") },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors =
                    androidx.compose.material3.ButtonDefaults
                        .buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
            ) {
                Text(
                    text = stringResource(R.string.onboarding_permission_notifications_enable),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Remembering the source keeps one instance across recompositions; with indication set
            // to null, tapping the text shows no ripple.
            val skipInteractionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
            // The link turns primary only when the stored choice equals "skip". Because clickable
            // comes before padding, the 8dp vertical padding is part of the tap area.
            Text(
                text = stringResource(R.string.onboarding_permission_skip_for_now),
                style = MaterialTheme.typography.bodyMedium,
                color = if (choice == "skip") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
                modifier =
                    Modifier
                        .clickable(
                            interactionSource = skipInteractionSource,
                            indication = null,
                        ) { model.onPermissionChoiceSelected("skip") }
                        .padding(vertical = 8.dp),
            )
        }
    }
}
