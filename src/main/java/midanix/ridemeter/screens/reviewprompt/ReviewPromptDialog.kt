/*
 * Shows the in-app review prompt as a dialog whose body follows the view model's reviewStep: a
 * satisfaction question, a request to rate, or a feedback form. Two effects are carried out here:
 * starting the Play in-app review flow from the hosting Activity, and sending typed feedback to
 * Sentry. Moving between steps is left to the view model; this file only draws the current step
 * and runs the effects.
 */
package midanix.ridemeter.screens.reviewprompt

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.android.play.core.review.ReviewManagerFactory
import io.sentry.Sentry
import io.sentry.protocol.Feedback
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * Global in-app review prompt. BaseView draws it as a dialog with the title and buttons of the
 * current step; the body is chosen by [ReviewPromptUiState.reviewStep].
 */
@Composable
fun ReviewPromptDialog(navController: NavHostController) {
    // The context is used to find the hosting Activity; without one, LaunchInAppReview is dropped.
    val context = LocalContext.current
    val viewModel: ReviewPromptViewModel = viewModel(factory = ReviewPromptViewModel.Factory())

    // Remembered per context so the same lambda reaches BaseView across recompositions; effects
    // not matched here do nothing.
    val handleEffect = remember<suspend (BaseViewEffect) -> Unit>(context) {
        { effect ->
            when (effect) {
                is ReviewPromptViewEffect.LaunchInAppReview -> context.findActivity()?.let { activity ->
                    // A failed request is dropped; launchReviewFlow needs the ReviewInfo that only
                    // a successful request returns.
                    val manager = ReviewManagerFactory.create(activity)
                    manager.requestReviewFlow().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            manager.launchReviewFlow(activity, task.result)
                        }
                    }
                }

                // Blank feedback sends nothing.
                is ReviewPromptViewEffect.SubmitFeedback -> if (effect.initialMessage.isNotBlank()) {
                    // The message is wrapped in a Feedback object and sent untrimmed.
                    Sentry.captureFeedback(Feedback(effect.initialMessage))
                }
            }
        }
    }

    BaseView(
        testTag = "review_prompt_dialog",
        viewModel = viewModel,
        navController = navController,
        onViewEffect = handleEffect,
    ) { uiState ->
        when (uiState.reviewStep) {
            // Every step draws only body text here; FEEDBACK adds the text field when the state
            // provides one.
            ReviewPromptStep.SATISFACTION_CHECK -> SatisfactionCheckContent()
            ReviewPromptStep.RATE_PROMPT -> RatePromptContent()
            ReviewPromptStep.FEEDBACK -> FeedbackContent(uiState.feedbackTextField)
        }
    }
}

@Composable
internal fun SatisfactionCheckContent() {
    Text(
        text = stringResource(R.string.does_the_meter_app_meet_your_expectations),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun RatePromptContent() {
    Text(
        text = stringResource(R.string.excellent_we_d_love_if_you_could_rate_us_on_google_play),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun FeedbackContent(feedbackTextField: TextFieldState?) {
    Column {
        Text(
            text = stringResource(R.string.we_re_sorry_to_hear_that_how_can_we_do_better),
            style = MaterialTheme.typography.bodyMedium,
        )
        // With no feedbackTextField in state, the form shows only the prompt and nothing can be
        // typed.
        feedbackTextField?.let { TextFieldFromState(it) }
    }
}

/**
 * Walks baseContext through wrappers until an Activity is found, or returns null when the chain
 * ends elsewhere; the Activity check comes first because an Activity is also a ContextWrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
