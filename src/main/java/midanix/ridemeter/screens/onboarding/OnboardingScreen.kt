/*
 * Draws the onboarding flow from the state of OnboardingViewModel. The top bar holds a back arrow
 * and a progress bar, the bottom bar holds the continue, sign-in and skip-paywall buttons, and the
 * scrolling body picks its content by the current step's type. Taps go straight to view-model
 * methods. The view model answers with new state, or with effects that the screen handles itself:
 * clearing focus or starting the Play in-app review flow. Phone and code text is held in saveable
 * state here and reaches the view model through the field validation callbacks.
 */
package midanix.ridemeter.screens.onboarding

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.google.android.play.core.review.ReviewManagerFactory
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.onboarding.stepcontent.PermissionStepContent
import midanix.ridemeter.screens.onboarding.stepcontent.WelcomeStepContent

/**
 * The new onboarding flow: one step at a time from [OnboardingViewModel], with a back arrow and a
 * progress bar above the step and the continue button below it.
 */
@Composable
fun OnboardingScreen(
    navController: NavController,
    step: OnboardingStep? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // viewModel() keeps one instance per owner, so the factory and its step argument only count
    // the first time; later recompositions get the stored view model even if a different step is
    // passed.
    val viewModel = viewModel<OnboardingViewModel>(factory = OnboardingViewModel.Factory(step))

    // Remembered per context so BaseView gets the same handler across recompositions; effects
    // other than the two matched here do nothing.
    val handleEffect = remember<suspend (BaseViewEffect) -> Unit>(context) {
        { effect ->
            when (effect) {
                is OnboardingViewEffects.ClearFocus -> focusManager.clearFocus()
                is OnboardingViewEffects.LaunchReviewApi -> context.findActivity()?.let { activity ->
                    val manager = ReviewManagerFactory.create(activity)
                    // With no Activity in the context chain the effect is dropped; a failed review
                    // request ends quietly because launchReviewFlow is only reached with a
                    // successful task's result.
                    manager.requestReviewFlow().addOnCompleteListener { task ->
                        if (task.isSuccessful) manager.launchReviewFlow(activity, task.result)
                    }
                }
            }
        }
    }

    BaseView(
        testTag = "onboarding_screen",
        viewModel = viewModel,
        navController = navController,
        onViewEffect = handleEffect,
        topBar = { uiState ->
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // The back arrow is hidden only on the WELCOME step, so the first step offers no
                // onBackNavigation tap.
                if (uiState.currentStep != OnboardingStep.WELCOME) {
                    IconButton(onClick = viewModel::onBackNavigation, content = lambda1725035906)
                }
                if (uiState.isProgressIndicatorVisible) {
                    // Progress is passed as a lambda, so targetProgress is read when the bar
                    // draws; Material3 treats it as a fraction from 0 to 1, e.g. 0.25 fills a
                    // quarter of the width.
                    LinearProgressIndicator(
                        progress = { uiState.targetProgress },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("onboarding_progress"),
                    )
                }
            }
        },
        bottomBar = { uiState ->
            if (uiState.isBottomButtonAreaVisible) {
                // When isBottomButtonAreaVisible is false the whole area goes, including the
                // sign-in and skip texts.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The button always calls onNextStep; only its label and enabled state change
                    // per step, and with canContinue false the disabled button passes no taps on.
                    Button(
                        onClick = viewModel::onNextStep,
                        enabled = uiState.canContinue,
                        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("onboarding_continue_button"),
                    ) {
                        Text(stringResource(uiState.getBottomButtonStringRes()))
                    }
                    // Sign-in and skip-paywall have separate flags, so either, both or neither can
                    // appear under the button.
                    if (uiState.isSignInTextVisible) {
                        TextButton(onClick = viewModel::onSignInTextTapped, modifier = Modifier.testTag("onboarding_sign_in")) {
                            Text(stringResource(R.string.sign_in))
                        }
                    }
                    if (uiState.isSkipPaywallTextVisible) {
                        TextButton(onClick = viewModel::onSkipPaywall, modifier = Modifier.testTag("onboarding_skip_paywall")) {
                            Text(stringResource(R.string.no_thanks))
                        }
                    }
                }
            }
        },
    ) { uiState ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // QUIZ, VALUE_PROP and PAYWALL steps get the shared StepHeader first; INITIAL and
            // PERMISSION content draws its own heading.
            when (uiState.currentStep.stepType) {
                OnboardingStepType.INITIAL -> WelcomeStepContent()
                OnboardingStepType.PERMISSION -> PermissionStepContent(uiState.currentStep, uiState, viewModel)
                OnboardingStepType.QUIZ -> {
                    StepHeader(uiState)
                    QuizStepContent(uiState, viewModel)
                }
                OnboardingStepType.VALUE_PROP, OnboardingStepType.PAYWALL -> {
                    StepHeader(uiState)
                    ValuePropStepContent(uiState)
                }
            }
        }
    }
}

/**
 * Title from the step config's mainPromptStringRes, followed by an optional resolved description.
 */
@Composable
private fun StepHeader(uiState: OnboardingUiState) {
    Text(
        text = stringResource(uiState.currentStepConfig.mainPromptStringRes),
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        modifier = Modifier.testTag("onboarding_step_title"),
    )
    // The description is resolved first so that an empty one adds no Text, and with it no extra 16
    // dp gap from the parent's spacedBy.
    val description = uiState.stepDescription.resolve()
    if (description.isNotEmpty()) {
        Text(
            text = description,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The two phone steps are matched by identity before quizInputType is read, so their config's
 * input type is never used. Other quiz steps show a number field for TEXT and a list of option
 * cards for any other input type.
 */
@Composable
private fun QuizStepContent(
    uiState: OnboardingUiState,
    viewModel: OnboardingViewModel,
) {
    val step = uiState.currentStep
    when (step) {
        OnboardingStep.PHONE_NUMBER_INPUT -> PhoneNumberInput(viewModel)
        OnboardingStep.PHONE_VERIFICATION -> VerificationCodeInput(viewModel)
        else -> when (uiState.currentStepConfig.quizInputType) {
            QuizInputType.TEXT -> {
                // The stored answer is used only when it is a TextInput; a missing or select-type
                // answer shows an empty field with the formatted weekly earnings as placeholder,
                // and each keystroke goes to onQuizTextChanged.
                val text = (uiState.quizSelections[step] as? QuizSelection.TextInput)?.text ?: ""
                OutlinedTextField(
                    value = text,
                    onValueChange = viewModel::onQuizTextChanged,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    placeholder = { Text(uiState.formattedWeeklyEarnings) },
                    modifier = Modifier.fillMaxWidth().testTag("onboarding_quiz_text"),
                )
            }
            else -> uiState.currentStepConfig.enhancedQuizOptions.forEach { option ->
                val selected = when (val selection = uiState.quizSelections[step]) {
                    is QuizSelection.SingleSelect -> selection.selectedValue == option.value
                    is QuizSelection.MultipleSelect -> option.value in selection.selectedValues
                    else -> false
                }
                // An option is selected when a SingleSelect answer equals its value or a
                // MultipleSelect answer contains it; no answer or a TextInput leaves every option
                // unselected. A tap passes the whole option to onQuizOptionSelected.
                QuizOptionRow(option, selected) { viewModel.onQuizOptionSelected(option) }
            }
        }
    }
}

/**
 * A selected card gets a 2 dp primary border and primaryContainer colors, an unselected one
 * default colors and no border; the option value goes into the test tag, e.g. value "x" gives
 * onboarding_option_x.
 */
@Composable
private fun QuizOptionRow(
    option: QuizOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("onboarding_option_${option.value}"),
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        colors = if (selected) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // An iconResId of 0 means no icon, so both the icon and its 16 dp spacer are left out.
            if (option.iconResId != 0) {
                Icon(painterResource(option.iconResId), contentDescription = null, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(16.dp))
            }
            Column {
                Text(stringResource(option.titleResId), style = MaterialTheme.typography.bodyLarge)
                // The subtitle line appears only when subtitleResId is non-null.
                option.subtitleResId?.let {
                    Text(stringResource(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * The typed number lives in saveable local state, so it survives configuration changes and is
 * never read back from the view model, which only hears from the field through onValidPhoneInput.
 */
@Composable
private fun PhoneNumberInput(viewModel: OnboardingViewModel) {
    val context = LocalContext.current
    // Created once per context rather than on every recomposition.
    val phoneNumberUtil = remember(context) { PhoneNumberUtil.createInstance(context) }
    var phone by rememberSaveable { mutableStateOf("") }
    TextFieldFromState(
        TextFieldState.createPhoneNumber(
            testTag = "onboarding_phone_number",
            value = phone,
            onValueChange = { phone = it },
            onValidPhoneNumber = viewModel::onValidPhoneInput,
            label = StringWrapper.fromResource(R.string.sign_in_phone_number_label),
            phoneNumberUtil = phoneNumberUtil,
        ),
    )
}

/**
 * Same local pattern as the phone input: the code is kept here and handed on through
 * onValidOtpInput. The resend button is always shown on this step and calls onResendOtp without
 * clearing the typed code.
 */
@Composable
private fun VerificationCodeInput(viewModel: OnboardingViewModel) {
    var code by rememberSaveable { mutableStateOf("") }
    TextFieldFromState(
        TextFieldState.createVerificationCode(
            testTag = "onboarding_verification_code",
            value = code,
            onValueChange = { code = it },
            onValidVerificationCode = viewModel::onValidOtpInput,
            label = StringWrapper.fromResource(R.string.sign_in_verification_code_label),
        ),
    )
    TextButton(onClick = viewModel::onResendOtp, modifier = Modifier.testTag("onboarding_resend_code")) {
        Text(stringResource(R.string.sign_in_resend_code_button))
    }
}

/**
 * Only three value-prop steps draw a body; every other step shows just the header.
 */
@Composable
private fun ValuePropStepContent(uiState: OnboardingUiState) {
    when (uiState.currentStep) {
        OnboardingStep.VALUE_PROP_REALISTIC_EARNINGS -> Text(
            text = uiState.formattedWeeklyEarnings,
            style = MaterialTheme.typography.displayMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("onboarding_weekly_earnings"),
        )
        // The loading step has no control of its own, only an indeterminate spinner.
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING -> CircularProgressIndicator()
        // One card per generated fare, nothing for an empty list; a null displayName falls back to
        // the results title string.
        OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS -> uiState.generatedFares.forEach { fare ->
            Card(modifier = Modifier.fillMaxWidth().testTag("onboarding_generated_fare")) {
                Text(
                    text = fare.displayName ?: stringResource(R.string.onboarding_value_prop_custom_plan_results_title),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        else -> {}
    }
}

/**
 * Follows baseContext through wrappers until an Activity turns up, and returns null when the chain
 * ends in any other context. The Activity check must come first because an Activity is itself a
 * ContextWrapper and would otherwise be unwrapped past. tailrec turns the recursion into a loop.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
