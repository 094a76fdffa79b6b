/*
 * Holds the immutable UI state of the onboarding flow and derives from its fields what the screen
 * shows: whether Continue is enabled, the bottom button label, which parts of the screen are
 * visible, the progress fraction and a weekly earnings amount. The computed getters are
 * re-evaluated on every read, so they always match the field values of this copy. The earnings
 * text also reads the app-wide currency from CurrencyRepository at read time, so the same state
 * can format differently if that currency changes.
 */
package midanix.ridemeter.screens.onboarding

import androidx.annotation.StringRes
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.Fare
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * The three overridden fields satisfy BaseUiState; the defaults describe the WELCOME step at index
 * 0 of 18 steps.
 */
data class OnboardingUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    val currentStep: OnboardingStep = OnboardingStep.WELCOME,
    private val isLoading: Boolean = false,
    val isCompletingOnboarding: Boolean = false,

    // Navigation state
    private val currentStepIndex: Int = 0,
    private val totalSteps: Int = 18,
    private val isOnboarding: Boolean = true,

    // Current step configuration (for dynamic titles/descriptions)
    private val stepTitle: StringWrapper = StringWrapper.fromResource(R.string.onboarding_welcome_title),
    val stepDescription: StringWrapper = StringWrapper.fromResource(R.string.onboarding_welcome_subtitle),
    val currentStepConfig: OnboardingStepConfig = OnboardingStep.WELCOME.config,

    // Quiz state
    val quizSelections: Map<OnboardingStep, QuizSelection> = emptyMap(),

    val generatedFares: List<Fare> = listOf(),
    val userGoals: ApiService.UserGoals? = null,

    // Phone verification state
    private val phoneFieldError: String? = null,
    val validFormattedPhoneNumber: String? = null,
    val validOtpInput: String? = null,
    val isSendingOtp: Boolean = false,
    val isSkipPaywallTextVisible: Boolean = false
) : BaseUiState {

    // Computed properties
    val canContinue: Boolean
        get() = if (isCompletingOnboarding || isSendingOtp) {
            // Completing onboarding or sending an OTP disables Continue on every step, whatever
            // has been entered.
            false
        } else {
            when (currentStep) {
                // Phone steps check the validated values rather than quizSelections, so a number
                // or code only counts once it has been stored as valid.
                OnboardingStep.PHONE_NUMBER_INPUT -> validFormattedPhoneNumber != null
                OnboardingStep.PHONE_VERIFICATION -> validOtpInput != null
                OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS -> true

                else -> {
                    // Other steps look up the answer stored under their own step key; for example,
                    // an empty MultipleSelect or a TextInput of only spaces keeps Continue
                    // disabled.
                    val selection = quizSelections[currentStep]
                    when (selection) {
                        is QuizSelection.SingleSelect -> selection.selectedValue != null
                        is QuizSelection.MultipleSelect -> selection.selectedValues.isNotEmpty()
                        is QuizSelection.TextInput -> selection.text.isNotBlank()
                        is QuizSelection.PermissionChoice -> selection.choice != null
                        // With no stored answer, QUIZ and PERMISSION steps stay blocked, while
                        // informational steps can proceed.
                        null -> {
                            // Steps without a selection may continue unless they are quiz or permission steps
                            currentStep.stepType != OnboardingStepType.QUIZ && currentStep.stepType != OnboardingStepType.PERMISSION
                        }
                    }
                }
            }
        }

    // Bottom button area is hidden while the custom plan is loading
    val isBottomButtonAreaVisible: Boolean
        get() = currentStep != OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING

    val isSignInTextVisible: Boolean
        get() = currentStep == OnboardingStep.WELCOME

    // Progress bar visibility - hidden on welcome screen
    val isProgressIndicatorVisible: Boolean
        get() = currentStep != OnboardingStep.WELCOME

    // Progress fraction of the current step
    val targetProgress: Float
        get() = currentStepIndex.toFloat() / (totalSteps - 1f)

    // Weekly earnings from the quiz answer, falling back to 1200
    val formattedWeeklyEarnings: String
        get() {
            // The safe cast means a selection of any other type under this key is treated like a
            // missing answer and falls back to 1200.
            val weeklyEarningsText = (quizSelections[OnboardingStep.QUIZ_WEEKLY_EARNINGS] as? QuizSelection.TextInput)?.text

            if (!weeklyEarningsText.isNullOrBlank()) {
                // Parse the text input to extract a numeric value
                val cleanedText = weeklyEarningsText.replace(",", "")
                // Takes the first number in the text after commas are removed, with an optional
                // decimal part. For example, "$1,500.50 a week" becomes "$1500.50 a week", which
                // matches "1500.50" and gives 1500.5.
                val regex = Regex("(\\d+(?:\\.\\d+)?)")
                val matchResult = regex.find(cleanedText)

                return if (matchResult != null) {
                    val numericValue = matchResult.value.toDoubleOrNull()
                    // A parsed value of zero, such as from "0", is not accepted and falls back to
                    // 1200.
                    if (numericValue != null && numericValue > 0) {
                        val baseFormattedValue = CurrencyUtil.formatCurrency(numericValue)
                        formatCurrencyWithoutUnnecessaryDecimals(baseFormattedValue)
                    } else {
                        val baseFormattedValue = CurrencyUtil.formatCurrency(1200.0)
                        formatCurrencyWithoutUnnecessaryDecimals(baseFormattedValue)
                    }
                } else {
                    val baseFormattedValue = CurrencyUtil.formatCurrency(1200.0)
                    formatCurrencyWithoutUnnecessaryDecimals(baseFormattedValue)
                }
            } else {
                // A missing or blank answer also shows 1200.
                val baseFormattedValue = CurrencyUtil.formatCurrency(1200.0)
                return formatCurrencyWithoutUnnecessaryDecimals(baseFormattedValue)
            }
        }

    /**
     * Removes unnecessary ".00" decimals (e.g., "12.00" becomes "12").
     * If currency has no fractional part (maxDigits == 0), returns the formatted value as-is.
     */
    private fun formatCurrencyWithoutUnnecessaryDecimals(formattedCurrency: String): String {
        // The currency is read on each call, so the result follows whichever currency is current
        // when the text is read.
        val currency = CurrencyRepository.getInstance().currency.value
        val currencyCode = currency.currencyCode.lowercase()
        // Currencies missing from currencyDecimalMap are treated as having 2 decimal places.
        val maxDigits = CurrencyUtil.currencyDecimalMap[currencyCode] ?: 2
        // The check requires the text to end with ".00", but replace removes every ".00" in it;
        // for example, "$1,200.00" becomes "$1,200".
        return if (maxDigits > 0 && formattedCurrency.endsWith(".00")) {
            formattedCurrency.replace(".00", "")
        } else {
            formattedCurrency
        }
    }

    @StringRes
    fun getBottomButtonStringRes(): Int = when {
        // Branch order sets priority: completing beats sending, and both beat the step-specific
        // labels.
        isCompletingOnboarding -> R.string.completing
        isSendingOtp -> R.string.sending
        currentStep == OnboardingStep.WELCOME -> R.string.get_started
        currentStep == OnboardingStep.PAYWALL -> R.string.start_free_trial
        else -> R.string.continue_string
    }
}
