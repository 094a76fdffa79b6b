/*
 * Runs the multi-step driver onboarding flow: quiz answers, a notification permission prompt,
 * phone OTP sign-in, survey submission, fare generation and a closing paywall. _currentStepFlow
 * holds the current step, and the init block collects it into handleStepChange, which rebuilds the
 * UI state, saves progress and starts per-step side effects. onNextStep and onPreviousStep mostly
 * walk stepOrder, with detours around the permission screen, the phone steps and the results
 * screen. After sign-in, the loading step submits the survey and requests fares, then moves to
 * results. A purchase or a manual skip finishes onboarding by uploading the fares and opening
 * sign-in. lastSentPhoneNumber, permissionAfterRating and fareGenerationJob are mutable state
 * shared across these calls.
 */
package midanix.ridemeter.screens.onboarding

import android.Manifest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.superwall.sdk.Superwall
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.presentation.register
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.exceptions.RestException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import midanix.ridemeter.R
import midanix.ridemeter.SignInScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.survey.DriverOnboardingSurvey
import midanix.ridemeter.models.survey.SurveyAnswerSubmission
import midanix.ridemeter.models.survey.SurveyAnswerValue
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FareRepository
import midanix.ridemeter.repository.PermissionResultState
import midanix.ridemeter.repository.PermissionResultType
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.SurveyRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.onboarding.notificationreminder.OnboardingReminderManager

/**
 * Holds onboarding progress in OnboardingUiState and a separate step flow. Every step change must
 * go through _currentStepFlow so that handleStepChange keeps the state's step, index, title and
 * description in sync.
 */
class OnboardingViewModel(
    dataStoreRepository: DataStoreRepository,
    private val surveyRepository: SurveyRepository,
    private val profileRepository: ProfileRepository,
    private val fareRepository: FareRepository,
    private val apiService: ApiService,
    private val supabaseRepository: SupabaseRealtimeRepository,
    private val currencyRepository: CurrencyRepository,
    initialStep: OnboardingStep?,
) : BaseViewModel<OnboardingUiState>(
    initialState = OnboardingUiState(),
    dataStoreRepository = dataStoreRepository,
) {
    /**
     * Identifier this view model reports to its base class.
     */
    override val testTag: String = "onboarding"

    // Define the order of steps
    private val stepOrder =
        listOf(
            OnboardingStep.WELCOME,
            OnboardingStep.QUIZ_DRIVING_SETUP,
            OnboardingStep.QUIZ_RIDES_PER_WEEK,
            OnboardingStep.QUIZ_RIDER_SOURCE,
            // Value Prop: Notifications
            OnboardingStep.PERMISSION_NOTIFICATIONS,
            // Value Prop: Earnings
            OnboardingStep.QUIZ_WEEKLY_EARNINGS,
            OnboardingStep.VALUE_PROP_REALISTIC_EARNINGS,
            OnboardingStep.VALUE_PROP_COMMISSION_COMPARISON,
            // Value Prop: Business Goals/Features
            OnboardingStep.QUIZ_BUSINESS_CHALLENGES,
            OnboardingStep.QUIZ_TRIP_TYPE,
            OnboardingStep.QUIZ_PAYMENT_METHOD,
            OnboardingStep.QUIZ_VEHICLE_TYPE,
            // Rating Request
            OnboardingStep.VALUE_PROP_THANK_YOU,
            OnboardingStep.VALUE_PROP_RATING_REQUEST,
            // Custom Plan Generation
            OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION,
            // Phone Verification
            OnboardingStep.PHONE_NUMBER_INPUT,
            OnboardingStep.PHONE_VERIFICATION,
            // Custom Plan
            OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING,
            OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS,
        )

    /**
     * Writing a value here is the only way the screen changes step, because the init collector
     * turns each new value into a handleStepChange call. Writing the step it already holds emits
     * nothing, so handleStepChange does not run again.
     */
    internal val _currentStepFlow = MutableStateFlow(OnboardingStep.WELCOME)

    /**
     * Kept so onPreviousStep can cancel an in-flight survey and fare request when the user leaves
     * the loading step. generateFaresFromSurveyResponse sets it back to null on every outcome.
     */
    private var fareGenerationJob: Job? = null

    // Track last sent phone number to avoid resending same OTP
    private var lastSentPhoneNumber: String? = null

    // True while the permission screen was reached from the rating step or from plan generation
    private var permissionAfterRating = false

    /**
     * Handle to the session-status collector, so stopListeningToAuthEvents can cancel it.
     */
    private var authJob: Job? = null

    /**
     * Starts watching the Supabase session status. A successful OTP sign-in is detected here
     * rather than in onVerifyOtp.
     */
    private fun startListeningToAuthEvents() {
        // The auth plugin of the shared Supabase client owned by the realtime repository.
        val auth = supabaseRepository.supabase.auth
        // Collected in viewModelScope, so it also ends when the view model is cleared.
        authJob =
            auth.sessionStatus
                .onEach { status: SessionStatus ->
                    when (status) {
                        is SessionStatus.Authenticated -> {
                            // Only a sign-in that happens while the OTP screen is showing advances
                            // the flow, so an already-authenticated session emitting on other
                            // steps does not jump ahead.
                            if (currentState.currentStep == OnboardingStep.PHONE_VERIFICATION) {
                                // Entering the loading step makes handleStepChange submit the
                                // survey and request fares.
                                _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING
                            }
                        }
                        is SessionStatus.RefreshFailure -> {
                            // A failed session refresh only shows a toast; the step is left
                            // unchanged.
                            sendViewEffect(
                                BaseViewEffect.ShowToast(StringWrapper.Resource(R.string.network_error)),
                            )
                        }
                        else -> {
                        }
                    }
                }.launchIn(viewModelScope)
    }

    /**
     * Cancels the session listener and drops the handle, so a later start would not overlap an old
     * one.
     */
    private fun stopListeningToAuthEvents() {
        authJob?.cancel()
        authJob = null
    }

    /**
     * Sets up the step flow, reminder checks, session listening and the permission-result listener
     * for the lifetime of viewModelScope.
     */
    init {
        // Start at the requested step, or restore saved progress
        viewModelScope.launch {
            // An explicit starting step wins over saved progress and does not restore saved quiz
            // selections.
            if (initialStep != null) {
                _currentStepFlow.value = initialStep
            } else {
                // With no saved step the flow stays at WELCOME, its initial value.
                loadSavedProgress()
            }
        }

        // Listen to step changes and update UI accordingly
        _currentStepFlow
            .onEach { newStep ->
                handleStepChange(newStep)
            }.launchIn(viewModelScope)

        // Check and schedule reminders proactively if user already has permission
        viewModelScope.launch {
            // Re-checks on every emission of the user value, for example after sign-in;
            // scheduleRemindersIfNeeded itself prevents double scheduling.
            profileRepository.user.collect {
                // Errors are caught inside the call, so one failed check does not stop this
                // collector.
                scheduleRemindersIfNeeded()
            }
        }

        // Listen to authentication state changes
        startListeningToAuthEvents()

        // Listen to permission request results
        viewModelScope.launch {
            // Resolved request results advance the flow only while on the notification
            // permission screen. Granted and denied both move on through onNextStep. The result
            // stays in the repository, whose own waiter reads it; this collector sees each once.
            permissionRequestRepository.pendingPermissionResult.collect { result ->
                val grantState = result?.state
                // A null result fails the type check, so an empty repository value is ignored, and
                // so are results that are not from a request.
                if (result?.resultType == PermissionResultType.REQUEST && grantState != PermissionResultState.PENDING) {
                    // A result that arrives while another step is showing leaves the flow where it
                    // is.
                    when (uiState.value.currentStep) {
                        OnboardingStep.PERMISSION_NOTIFICATIONS -> {
                            // Only granted and denied are tracked, but any other resolved state
                            // still advances the flow below.
                            if (grantState == PermissionResultState.GRANTED) {
                                analyticsRepository.track("onboarding_notification_permission_granted")
                            } else if (grantState == PermissionResultState.DENIED) {
                                analyticsRepository.track("onboarding_notification_permission_denied")
                            }
                            // If the permission screen was reached from the rating step or from
                            // plan generation, onNextStep sends the user on to plan generation;
                            // otherwise the next step is QUIZ_WEEKLY_EARNINGS.
                            onNextStep()
                        }
                        else -> { /* ignore */ }
                    }
                }
            }
        }
    }

    /**
     * Called by the phone field with a formatted number, or with null when the input is not valid,
     * which also makes onSendPhoneOtp do nothing.
     */
    fun onValidPhoneInput(formattedPhone: String?) {
        // Forgets the last sent number once the input differs. For example, after sending A,
        // typing B and then A again sends a new code for A.
        if (formattedPhone != lastSentPhoneNumber) {
            lastSentPhoneNumber = null
        }
        // Stores the number and, on the OTP screen, re-renders the description so the shown number
        // matches the field.
        updateUiState { state ->
            state.copy(
                validFormattedPhoneNumber = formattedPhone,
            ).let {
                // Only the verification step's description contains the phone number.
                if (state.currentStep == OnboardingStep.PHONE_VERIFICATION) {
                    // Same description format as handleStepChange, which fills it the first time
                    // the step is entered.
                    val newStringWrapper =
                        OnboardingStep.PHONE_VERIFICATION.descriptionStringRes?.let {
                            // A null number is shown as an empty string in the description.
                            StringWrapper.Resource(it, arrayOf(formattedPhone ?: ""))
                        } ?: StringWrapper.Direct("")
                    it.copy(stepDescription = newStringWrapper)
                } else {
                    it
                }
            }
        }
    }

    /**
     * A null value marks the OTP input as not ready; onVerifyOtp then does nothing.
     */
    fun onValidOtpInput(otp: String?) {
        updateUiState { it.copy(validOtpInput = otp) }
    }

    /**
     * Requests an SMS code, or reuses the last one when the number has not changed.
     */
    fun onSendPhoneOtp() {
        // Does nothing until the phone field has reported a valid number.
        val phoneNumber = currentState.validFormattedPhoneNumber ?: return

        // Same number as the last successful send: moves straight to the code screen without
        // sending a second SMS.
        if (phoneNumber == lastSentPhoneNumber) {
            sendViewEffect(OnboardingViewEffects.ClearFocus)
            // ClearFocus is sent before the step change on both paths, so the keyboard leaves the
            // phone field first.
            _currentStepFlow.value = OnboardingStep.PHONE_VERIFICATION
            return
        }

        // The remaining work suspends on the network call, so it runs in a coroutine.
        viewModelScope.launch {
            try {
                // Clears any earlier error and shows the sending indicator until success or
                // handleAuthError.
                updateUiState { it.copy(phoneFieldError = null, isSendingOtp = true) }
                sendViewEffect(OnboardingViewEffects.ClearFocus)
                // shouldCreateUser = true lets the code also sign up a number with no account.
                supabaseRepository.requestPhoneOTP(phoneNumber, shouldCreateUser = true)
                // Recorded only after a successful send, so a failed send is retried next time.
                lastSentPhoneNumber = phoneNumber
                // Moves to the code screen only after the SMS request returned without an
                // exception.
                _currentStepFlow.value = OnboardingStep.PHONE_VERIFICATION
                updateUiState { it.copy(isSendingOtp = false) }
            } catch (e: Exception) {
                // Clears the busy flags and the remembered number, then reports the error.
                handleAuthError(e)
            }
        }
    }

    /**
     * Sends the entered code with the stored number. A success is picked up by the session
     * listener, which moves to the loading step.
     */
    fun onVerifyOtp() {
        // Both the code and the number must be present, otherwise nothing is sent.
        val otp = currentState.validOtpInput ?: return
        val phoneNumber = currentState.validFormattedPhoneNumber ?: return
        viewModelScope.launch {
            try {
                updateUiState { it.copy(isLoading = true, phoneFieldError = null) }
                // isLoading stays true on success; the loading step that follows also sets it.
                supabaseRepository.signInWithPhoneOTP(phoneNumber, otp)
            } catch (e: Exception) {
                handleAuthError(e)
            }
        }
    }

    /**
     * Resending is only allowed from the OTP screen. Clearing the remembered number makes
     * onSendPhoneOtp send again instead of taking its same-number shortcut.
     */
    fun onResendOtp() {
        if (currentState.currentStep == OnboardingStep.PHONE_VERIFICATION) {
            lastSentPhoneNumber = null
            onSendPhoneOtp()
        }
    }

    /**
     * Lets the user finish onboarding without buying, once the skip text is visible after a
     * dismissed, failed or skipped paywall.
     */
    fun onSkipPaywall() {
        analyticsRepository.track("onboarding_paywall_manually_skipped")
        // Hides the skip text at once so a second tap is not offered while completion runs;
        // completeOnboarding clears the completing flag.
        updateUiState { it.copy(isCompletingOnboarding = true, isSkipPaywallTextVisible = false) }
        viewModelScope.launch {
            completeOnboarding()
        }
    }

    /**
     * Shared failure path for sending and verifying codes.
     */
    private fun handleAuthError(e: Exception) {
        updateUiState { it.copy(isLoading = false, isSendingOtp = false) }
        // Forgetting the number means the next send really calls the server again instead of
        // taking the same-number shortcut.
        lastSentPhoneNumber = null
        // HTTP 422 from the auth API gets an inline field error in addition to the toast.
        if (e is RestException && e.statusCode == 422) {
            updateUiState { it.copy(phoneFieldError = "New account signup required") }
        }
        // The network-error toast is shown for every auth failure, including 422.
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.Resource(R.string.network_error)))
    }

    /**
     * System back steps backwards inside onboarding; only on WELCOME does the base class handle
     * it.
     */
    override fun onBackNavigation() {
        // Uses the UI state's step, which handleStepChange keeps equal to the flow value.
        if (uiState.value.currentStep != OnboardingStep.WELCOME) {
            onPreviousStep()
            return
        }
        super.onBackNavigation()
    }

    /**
     * viewModelScope is cancelled when the view model is cleared; this also drops the stored
     * session-listener handle.
     */
    override fun onCleared() {
        super.onCleared()
        stopListeningToAuthEvents()
    }

    /**
     * Runs for every value the step flow emits. It rebuilds the step's UI fields, saves progress
     * for early steps, tracks the step's analytics event and starts step-specific work.
     */
    internal fun handleStepChange(newStep: OnboardingStep) {
        // The index comes from stepOrder, so a step missing from that list gets -1.
        updateUiState { state ->
            state.copy(
                currentStep = newStep,
                currentStepIndex = stepOrder.indexOf(newStep),
                stepTitle = StringWrapper.Resource(newStep.mainPromptStringRes),
                stepDescription =
                    if (newStep == OnboardingStep.PHONE_VERIFICATION) {
                        // Handle phone verification step with dynamic text
                        newStep.descriptionStringRes?.let {
                            // The verification description is formatted with the phone number, or
                            // with an empty string when none is set.
                            StringWrapper.Resource(
                                it,
                                arrayOf(state.validFormattedPhoneNumber ?: ""),
                            )
                        } ?: StringWrapper.Direct("")
                    } else {
                        // Steps without a description resource show an empty text instead of null.
                        newStep.descriptionStringRes?.let(StringWrapper::Resource)
                            ?: StringWrapper.Direct("")
                    },
                currentStepConfig = newStep.config,
            )
        }

        // Save current step for onboarding progress tracking,
        // up to and including CUSTOM_PLAN_GENERATION
        val currentStepIndex = stepOrder.indexOf(newStep)
        // Index 14 in the 19-entry stepOrder. Steps from PHONE_NUMBER_INPUT (15) onward are never
        // saved, so a restart resumes at plan generation at the latest.
        val postAuthStepIndex = stepOrder.indexOf(OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION)
        // A step missing from stepOrder has index -1, which also passes this check and is saved.
        if (currentStepIndex <= postAuthStepIndex) {
            viewModelScope.launch {
                dataStoreRepository.setOnboardingCurrentStep(newStep)
            }
        }

        // Steps without an analytics event name are not tracked.
        newStep.analyticsEventName?.let { analyticsRepository.track(it) }

        // Only two steps start extra work when entered; all others just update the UI.
        when (newStep) {
            // Entering the rating step asks the screen to launch the in-app review flow.
            OnboardingStep.VALUE_PROP_RATING_REQUEST -> {
                sendViewEffect(OnboardingViewEffects.LaunchReviewApi)
            }

            // Entering the loading step starts the survey submission and fare request chain.
            OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING -> {
                // Trigger custom fare generation when entering loading step
                updateUiState { it.copy(isLoading = true) }
                // Stored so onPreviousStep can cancel it if the user backs out while it runs.
                fareGenerationJob =
                    viewModelScope.launch {
                        try {
                            // Waits for the signed-in user, then submits the survey and requests
                            // fares; the helpers below clear the loading flag themselves on each
                            // handled failure.
                            submitDriverOnboardingSurvey()
                        } catch (e: Exception) {
                            // A cancellation from onPreviousStep is also an Exception and ends up
                            // here; either way the spinner is stopped while the step stays where
                            // it is.
                            SentryLogger.e("Failed to submit onboarding survey: ${e.message}")
                            updateUiState { it.copy(isLoading = false) }
                        }
                    }
            }

            else -> {}
        }
    }

    /**
     * Advances from the current flow value. Several steps override the plain next-index walk with
     * permission checks, OTP actions or the paywall.
     */
    fun onNextStep() {
        // Reads the flow, not the UI state, so calls made right after a step write see the new
        // step.
        val currentStep = _currentStepFlow.value
        // Index within stepOrder, or -1 for a step that is not listed, which makes the plain walk
        // below do nothing.
        val currentIndex = stepOrder.indexOf(currentStep)

        // Special handling for rating request - always check notification permission status
        if (currentStep == OnboardingStep.VALUE_PROP_RATING_REQUEST) {
            // The permission check suspends, so the step change happens later in a coroutine.
            viewModelScope.launch {
                val notificationPermissionStatus =
                    permissionRequestRepository.checkPermission(
                        Manifest.permission.POST_NOTIFICATIONS,
                    )
                // Notification permission already granted: the permission screen is skipped and
                // the flow goes straight to plan generation.
                if (notificationPermissionStatus == PermissionResultState.GRANTED) {
                    // Already granted - skip to custom plan generation
                    _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION
                    analyticsRepository.track(
                        "onboarding_notification_permission_skipped_already_granted",
                    )
                } else {
                    // Not granted - go to permission screen
                    permissionAfterRating = true
                    // The flag makes the next onNextStep from the permission screen go to plan
                    // generation instead of the earnings quiz.
                    _currentStepFlow.value = OnboardingStep.PERMISSION_NOTIFICATIONS
                    // Permission result will be handled in the permission result collector
                }
            }
            // The rating step never uses the plain next-index walk.
            return
        }

        // Permission screen reached after the rating step continues to plan generation
        if (currentStep == OnboardingStep.PERMISSION_NOTIFICATIONS && permissionAfterRating) {
            // The flag is used once; the next visit through the normal order goes to the earnings
            // quiz again.
            permissionAfterRating = false
            // Plan generation follows the rating detour.
            _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION
            return
        }

        // Special handling for phone number step
        if (currentStep == OnboardingStep.PHONE_NUMBER_INPUT) {
            // On the phone input step, Next sends the code; the step only advances once sending
            // succeeds.
            onSendPhoneOtp()
            return
        }

        // Special handling for OTP verification step
        if (currentStep == OnboardingStep.PHONE_VERIFICATION) {
            // On the OTP step, Next submits the code; the session listener advances the step after
            // a successful sign-in.
            onVerifyOtp()
            return
        }

        // Special handling for custom plan results - trigger Superwall paywall
        if (currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS) {
            // On the results step, Next shows the paywall instead of advancing. Completing
            // onboarding depends on how the paywall ends.
            viewModelScope.launch {
                try {
                    val handler =
                        PaywallPresentationHandler().apply {
                            onPresent { info ->
                                analyticsRepository.track("onboarding_paywall_presented")
                                SentryLogger.d("Superwall paywall presented: ${info.name}")
                            }

                            onDismiss { info, result ->
                                analyticsRepository.track("onboarding_paywall_dismissed")
                                SentryLogger.d("Superwall paywall dismissed: ${info.name}, result: $result")

                                // Only mark as purchased if the result contains actual purchase/restore success
                                val resultText = result.toString().lowercase()
                                // The result is matched by its text. For example, a result whose
                                // string form contains Purchased or Restored lowercases to contain
                                // purchased or restored and counts as bought.
                                val isPurchased =
                                    resultText.contains("purchased") ||
                                        resultText.contains("restored")

                                // Only a purchase or restore finishes onboarding from inside the
                                // paywall callbacks.
                                if (isPurchased) {
                                    SentryLogger.d(
                                        "User completed paywall purchase during onboarding: $result",
                                    )
                                    analyticsRepository.track("onboarding_paywall_purchase_completed")
                                    // Marks completion in progress before the coroutine runs
                                    // completeOnboarding.
                                    updateUiState { it.copy(isCompletingOnboarding = true) }
                                    // Complete onboarding after successful purchase
                                    viewModelScope.launch {
                                        // Launched separately because the dismiss callback is not
                                        // a suspend function.
                                        completeOnboarding()
                                    }
                                } else {
                                    // User closed without purchasing - stay on results screen
                                    SentryLogger.d(
                                        "User dismissed paywall without purchasing: $result",
                                    )
                                    analyticsRepository.track("onboarding_paywall_dismissed_without_purchase")
                                    // Closing without buying keeps the user on results and reveals
                                    // the skip option, which calls onSkipPaywall.
                                    updateUiState { it.copy(isSkipPaywallTextVisible = true) }
                                }
                            }

                            // A paywall error also leaves the user on results with the skip option
                            // shown.
                            onError { error ->
                                SentryLogger.e("Superwall paywall error: ${error.message}")
                                analyticsRepository.track("onboarding_paywall_error")
                                // Without this the user could only retry the paywall from the
                                // results screen.
                                updateUiState { it.copy(isSkipPaywallTextVisible = true) }
                            }

                            // When no paywall is shown for this placement, the skip option is
                            // revealed as the way forward.
                            onSkip { reason ->
                                SentryLogger.d("Superwall paywall skipped: $reason")
                                analyticsRepository.track("onboarding_paywall_skipped")
                                updateUiState { it.copy(isSkipPaywallTextVisible = true) }
                            }
                        }

                    // Registers the onboarding_finish placement with the handler above; the
                    // callbacks decide what happens next.
                    Superwall.instance.register(
                        placement = "onboarding_finish",
                        handler = handler,
                    )
                    SentryLogger.d("Superwall paywall triggered for onboarding_finish with introductory offer")
                } catch (e: Exception) {
                    SentryLogger.e("Failed to trigger Superwall paywall: ${e.message}")
                    analyticsRepository.track("onboarding_paywall_trigger_failed")
                }
            }
            return
        }

        // The last step has no plain successor, and an unlisted step (-1) does nothing.
        if (currentIndex >= 0 && currentIndex < stepOrder.size - 1) {
            // The step that directly follows the current one in stepOrder.
            val nextStep = stepOrder[currentIndex + 1]

            // Before showing notification permission screen, check if already granted
            if (nextStep == OnboardingStep.PERMISSION_NOTIFICATIONS) {
                // The permission check needs a coroutine, so this step change is delayed until it
                // returns.
                viewModelScope.launch {
                    val permissionStatus =
                        permissionRequestRepository.checkPermission(
                            Manifest.permission.POST_NOTIFICATIONS,
                        )
                    // Granted already: skips over the permission screen. For example, from
                    // QUIZ_RIDER_SOURCE at index 3, index 3 + 2 = 5 gives QUIZ_WEEKLY_EARNINGS.
                    if (permissionStatus == PermissionResultState.GRANTED) {
                        // Permission already granted, skip to the next step after notifications
                        val stepAfterNotifications = currentIndex + 2
                        // Keeps the skip inside the list before indexing.
                        if (stepAfterNotifications < stepOrder.size) {
                            // The skip is tracked under the same event name as the rating-step
                            // skip.
                            _currentStepFlow.value = stepOrder[stepAfterNotifications]
                            analyticsRepository.track("onboarding_notification_permission_skipped_already_granted")
                        } else {
                            // This shouldn't happen since notifications isn't the last step
                            _currentStepFlow.value = nextStep
                        }
                    } else {
                        // Not granted: the permission screen is shown and its result collector
                        // advances from there.
                        _currentStepFlow.value = nextStep
                    }
                }
            } else {
                // Ordinary case: move one step forward in stepOrder.
                _currentStepFlow.value = nextStep
            }
        }
    }

    /**
     * Moves backwards from the current flow value, with special targets for the plan, loading and
     * results steps and a skip over an already-granted permission screen.
     */
    fun onPreviousStep() {
        val currentStep = _currentStepFlow.value
        val currentIndex = stepOrder.indexOf(currentStep)
        // Any backwards move leaves the rating detour; only the plan-generation branch below sets
        // the flag again.
        permissionAfterRating = false

        // Special handling for custom plan loading step - go back to custom plan generation
        if (currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING) {
            // Cancel any ongoing fare generation
            fareGenerationJob?.cancel()
            // Dropping the handle along with cancelling keeps a stale job from being cancelled
            // again later.
            fareGenerationJob = null

            // Reset loading state
            updateUiState { it.copy(isLoading = false) }

            // Go back to VALUE_PROP_CUSTOM_PLAN_GENERATION
            _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION
            return
        }

        // Custom plan results go back to phone verification
        if (currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS) {
            // Back from results goes to the OTP screen rather than to the loading step, so fare
            // generation is not started again.
            _currentStepFlow.value = OnboardingStep.PHONE_VERIFICATION
            return
        }

        // Special handling for custom plan generation step - check if we should skip back to rating
        if (currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_GENERATION) {
            // Back from plan generation returns to the permission screen only when permission is
            // still missing; otherwise it goes to the rating step.
            viewModelScope.launch {
                // Check if notifications are already granted
                val notificationPermissionStatus =
                    permissionRequestRepository.checkPermission(
                        Manifest.permission.POST_NOTIFICATIONS,
                    )
                // Granted: the permission screen is skipped and the user returns to the rating
                // request.
                if (notificationPermissionStatus == PermissionResultState.GRANTED) {
                    // Skip notifications, go directly to rating
                    _currentStepFlow.value = OnboardingStep.VALUE_PROP_RATING_REQUEST
                } else {
                    // Go to notifications permission screen
                    permissionAfterRating = true
                    // The flag makes Next on the permission screen return to plan generation.
                    _currentStepFlow.value = OnboardingStep.PERMISSION_NOTIFICATIONS
                }
            }
            return
        }

        // On WELCOME (index 0) or an unlisted step (-1) nothing happens here.
        if (currentIndex > 0) {
            // The step that directly precedes the current one in stepOrder.
            val previousStep = stepOrder[currentIndex - 1]

            // Before going back to notification permission screen, check if already granted
            if (previousStep == OnboardingStep.PERMISSION_NOTIFICATIONS) {
                // The permission check suspends, so the backwards move happens after it returns.
                viewModelScope.launch {
                    val permissionStatus =
                        permissionRequestRepository.checkPermission(
                            Manifest.permission.POST_NOTIFICATIONS,
                        )
                    if (permissionStatus == PermissionResultState.GRANTED) {
                        // Permission already granted, skip to the step before notifications
                        val stepBeforeNotifications = currentIndex - 2
                        // Example: back from QUIZ_WEEKLY_EARNINGS at index 5 gives 5 - 2 = 3,
                        // which is QUIZ_RIDER_SOURCE, skipping the granted permission screen.
                        if (stepBeforeNotifications >= 0) {
                            // Lands two steps back so the user does not see a permission screen
                            // they cannot act on.
                            _currentStepFlow.value = stepOrder[stepBeforeNotifications]
                        } else {
                            // This shouldn't happen since notifications isn't the first step
                            _currentStepFlow.value = previousStep
                        }
                    } else {
                        // Not granted: show the permission screen again.
                        _currentStepFlow.value = previousStep
                    }
                }
            } else {
                // Ordinary case: move one step back in stepOrder.
                _currentStepFlow.value = previousStep
            }
        }
    }

    /**
     * Leaves onboarding for sign-in. The saved step and selections are wiped first, so a later
     * start begins from WELCOME.
     */
    fun onSignInTextTapped() {
        viewModelScope.launch {
            // Clear onboarding progress
            dataStoreRepository.clearOnboardingProgress()

            // Cancel onboarding reminders
            OnboardingReminderManager.getInstance().cancelReminders()

            // Navigates only after progress is cleared and reminders are cancelled, since both
            // calls run before it in this coroutine.
            navigateToRoute(SignInScreenRoute(false))
        }
    }

    /**
     * Final onboarding step, shared by a paywall purchase and a manual skip. The steps run in
     * order, and a failure in one of them skips navigation.
     */
    internal suspend fun completeOnboarding() {
        // Any exception below stops the remaining steps, so the user stays on results with the
        // completing flag cleared.
        try {
            analyticsRepository.track("onboarding_completed")

            // Upload generated fares if authenticated
            uploadGeneratedFares()

            // Reminders are meant to bring back users who have not finished, so they are cancelled
            // once onboarding ends.
            OnboardingReminderManager.getInstance().cancelReminders()

            // Complete fare generation and stop loading
            updateUiState {
                it.copy(isCompletingOnboarding = false, isLoading = false)
            }

            // Clear saved onboarding progress since we've successfully completed onboarding
            dataStoreRepository.clearOnboardingProgress()

            // The same sign-in route as onSignInTextTapped, reached only after progress is
            // cleared.
            navigateToRoute(SignInScreenRoute(false))
        } catch (e: Exception) {
            // Logged only; the user can try the skip or paywall again.
            SentryLogger.e("Failed to complete onboarding: ${e.message}")
            // Clears the completing flag so the results screen is usable again.
            updateUiState {
                it.copy(
                    isCompletingOnboarding = false,
                )
            }
        }
    }

    /**
     * Schedules onboarding reminders if notification permission is granted and none are scheduled yet
     */
    internal suspend fun scheduleRemindersIfNeeded() {
        // All errors are swallowed and logged, so the user collector in init keeps running.
        try {
            val notificationPermissionStatus =
                permissionRequestRepository.checkPermission(
                    Manifest.permission.POST_NOTIFICATIONS,
                )

            // Used for both the check and the scheduling, so both refer to the same reminder
            // state.
            val reminderManager = OnboardingReminderManager.getInstance()
            val reminderAlreadyScheduled = reminderManager.isReminderScheduled()

            // Both conditions are required: no reminders without notification permission, and
            // never a second schedule.
            if (notificationPermissionStatus == PermissionResultState.GRANTED && !reminderAlreadyScheduled) {
                reminderManager.scheduleReminders()
                analyticsRepository.track("onboarding_reminder_scheduled_proactively")
                SentryLogger.d("Proactively scheduled onboarding reminders - user has permission but reminders weren't scheduled")
            } else {
                SentryLogger.d("Reminder scheduling check - permission: $notificationPermissionStatus, already scheduled: $reminderAlreadyScheduled")
            }
        } catch (e: Exception) {
            SentryLogger.e("Error checking/scheduling onboarding reminders proactively: ${e.message}")
        }
    }

    /**
     * Records a tap on a quiz option according to the current step's input type, then saves all
     * selections.
     */
    fun onQuizOptionSelected(option: QuizOption) {
        // Reads the state inside the coroutine, so it uses the step showing when the coroutine
        // runs.
        viewModelScope.launch {
            val currentState = uiState.value
            val step = currentState.currentStep
            // Steps without a quiz input type ignore taps.
            val inputType = step.quizInputType ?: return@launch

            // Each branch writes the selection under the current step in a copy of the selections
            // map.
            when (inputType) {
                // Single choice: the new option replaces any earlier one for this step.
                QuizInputType.SELECT_ONE -> {
                    // A copy is written back whole, so the stored map is never mutated in place.
                    val newSelections = currentState.quizSelections.toMutableMap()
                    // Replaces any earlier value for this step, whatever its type.
                    newSelections[step] = QuizSelection.SingleSelect(option.value)
                    updateUiState {
                        it.copy(
                            quizSelections = newSelections,
                        )
                    }

                    // Save the updated selections
                    saveQuizSelections(newSelections)
                }

                // Multiple choice: tapping toggles the option in this step's set.
                QuizInputType.SELECT_MULTIPLE -> {
                    // A missing or non-multiple entry for this step starts from an empty set.
                    val existingSelections =
                        (currentState.quizSelections[step] as? QuizSelection.MultipleSelect)?.selectedValues
                            ?: emptySet()

                    // Toggle selection - add if not present, remove if present
                    val newSelectionSet =
                        if (existingSelections.contains(option.value)) {
                            // Example: with {a, b} selected, tapping b leaves {a}.
                            existingSelections - option.value // Remove
                        } else {
                            existingSelections + option.value // Add
                        }

                    // The updated set goes into a copy of the map, as in the single-choice branch.
                    val newSelections = currentState.quizSelections.toMutableMap()
                    newSelections[step] = QuizSelection.MultipleSelect(newSelectionSet)
                    updateUiState {
                        it.copy(
                            quizSelections = newSelections,
                        )
                    }

                    // Save the updated selections
                    saveQuizSelections(newSelections)
                }

                // Taps on a text step are ignored.
                QuizInputType.TEXT -> {
                    // Text input is handled by onQuizTextChanged
                }
            }
        }
    }

    /**
     * Stores the text under the current step whatever its input type, replacing any earlier entry,
     * then saves.
     */
    fun onQuizTextChanged(text: String) {
        viewModelScope.launch {
            val currentState = uiState.value
            val step = currentState.currentStep

            // A copy of the map is written back whole, as for option taps.
            val newSelections = currentState.quizSelections.toMutableMap()
            newSelections[step] = QuizSelection.TextInput(text)
            updateUiState {
                it.copy(
                    quizSelections = newSelections,
                )
            }

            // Save the updated selections
            saveQuizSelections(newSelections)
        }
    }

    /**
     * Handles the permission screen's choice. The choice is stored like a quiz answer before it is
     * acted on.
     */
    fun onPermissionChoiceSelected(choice: String) {
        viewModelScope.launch {
            val currentState = uiState.value
            val step = currentState.currentStep

            // Stored under the current step, so a restored session keeps the choice.
            val newSelections = currentState.quizSelections.toMutableMap()
            newSelections[step] = QuizSelection.PermissionChoice(choice)
            updateUiState {
                it.copy(
                    quizSelections = newSelections,
                )
            }

            // Save the updated selections
            saveQuizSelections(newSelections)

            // Handle the permission request or skip
            when (choice) {
                "enable" -> {
                    // No step change here; the result collector in init calls onNextStep once a
                    // granted or denied result arrives.
                    permissionRequestRepository.requestPermission(Manifest.permission.POST_NOTIFICATIONS)
                }

                "skip" -> {
                    analyticsRepository.track("onboarding_notification_permission_skipped")
                    // Skip advances at once. With the rating detour flag set this goes to plan
                    // generation.
                    onNextStep()
                }
            }
        }
    }

    /**
     * Saves quiz selections to DataStore (async)
     */
    private fun saveQuizSelections(selections: Map<OnboardingStep, QuizSelection>) {
        // Runs on its own, so callers go on without waiting for the write.
        viewModelScope.launch {
            try {
                // Writes the whole map each time, so the latest call's map is what is stored.
                dataStoreRepository.setOnboardingQuizSelections(selections)
            } catch (e: Exception) {
                SentryLogger.e("Failed to save onboarding selections: ${e.message}")
            }
        }
    }

    /**
     * Loads and restores saved onboarding progress from DataStore
     */
    internal suspend fun loadSavedProgress() {
        // Any read failure is logged and the flow stays at its current step.
        try {
            // Both values are read before either is applied.
            val savedStep = dataStoreRepository.getOnboardingCurrentStep()
            val savedSelections = dataStoreRepository.getOnboardingQuizSelections()

            // Restore saved step if available
            if (savedStep != null) {
                // Emitting here goes through handleStepChange like any other step change,
                // including its analytics event.
                _currentStepFlow.value = savedStep
                SentryLogger.d("Restored onboarding progress to step: ${savedStep.name}")

                // Restore quiz selections if available
                if (savedSelections.isNotEmpty()) {
                    updateUiState {
                        it.copy(
                            quizSelections = savedSelections,
                        )
                    }
                    SentryLogger.d("Restored ${savedSelections.size} quiz selections")
                }
            }
        } catch (e: Exception) {
            SentryLogger.e("Failed to load saved onboarding progress: ${e.message}")
        }
    }

    /**
     * Submits the quiz answers as a survey and, on success, requests generated fares. Every early
     * exit clears the loading flag but leaves the user on the loading step.
     */
    private suspend fun submitDriverOnboardingSurvey() {
        val userId =
            try {
                // Waits up to 10 seconds for a non-null user after sign-in; a timeout yields null.
                withTimeoutOrNull(10000L) {
                    // Wait for user to be set after auth
                    profileRepository.user.first { it != null }?.id
                }
            } catch (e: Exception) {
                // A failure while waiting is treated the same as having no user.
                SentryLogger.e("Failed to wait for user object: ${e.message}")
                null
            }

        // Without a user id nothing is submitted.
        if (userId == null) {
            SentryLogger.e("driver_onboarding_survey_skipped_no_user_id")
            updateUiState { it.copy(isLoading = false) }
            return
        }

        // Built from the stored quiz selections, filtered against the survey definition.
        val answers = buildDriverSurveyAnswers()
        // An empty answer list is not submitted.
        if (answers.isEmpty()) {
            SentryLogger.d("driver_onboarding_survey_skipped_no_answers")
            updateUiState { it.copy(isLoading = false) }
            return
        }

        // Extra context sent with the answers: a fixed source tag, a fixed version string and the
        // device locale as a language tag.
        val metadata =
            JsonObject(
                mapOf(
                    "source" to JsonPrimitive("android_onboarding"),
                    "app_version" to JsonPrimitive("8.38.130"),
                    "locale" to JsonPrimitive(Locale.getDefault().toLanguageTag()),
                ),
            )

        // A blank remote value falls back to onboarding_drivers.
        val surveyKey =
            remoteConfigRepository
                .getString("android_driver_onboarding_survey_key")
                .ifBlank { "onboarding_drivers" }

        // Non-positive remote values fall back to 1. For example, 0 gives 1 and 3 gives 3.
        val surveyVersion =
            remoteConfigRepository
                .getLong("android_driver_onboarding_survey_version")
                .takeIf { it > 0 }
                ?.toInt()
                ?: 1

        // submitSurvey returns a Result. Success hands its response id to fare generation; failure
        // only logs and stops the spinner.
        surveyRepository
            .submitSurvey(
                surveyKey = surveyKey,
                surveyVersion = surveyVersion,
                userId = userId,
                answers = answers,
                metadata = metadata,
            ).onSuccess { response ->
                generateFaresFromSurveyResponse(response.responseId)
            }.onFailure { error ->
                SentryLogger.e("driver_onboarding_survey_submission_failed: ${error.message}")
                updateUiState { it.copy(isLoading = false) }
            }
    }

    /**
     * Requests fares for a survey response. Every outcome, including exceptions, clears the
     * loading flag, moves loading to results if the user is still on loading, and drops the job
     * handle.
     */
    private suspend fun generateFaresFromSurveyResponse(responseId: String) {
        try {
            // Uses the currency currently selected in the app.
            val currencyCode = currencyRepository.currency.value.currencyCode
            // Metric units are always requested.
            val request =
                ApiService.GenerateFaresRequest(
                    currencyCode = currencyCode,
                    metricSystem = true,
                )

            // Log request details for debugging
            SentryLogger.d(
                "fare_generation_request_start " +
                    "responseId=$responseId " +
                    "currencyCode=$currencyCode " +
                    "metric=true",
            )
            android.util.Log.d(
                "OnboardingFareGeneration",
                "Starting fare generation request: responseId=$responseId, currencyCode=$currencyCode, metric=true",
            )

            // Retrofit-style response: an HTTP error status arrives as an unsuccessful response,
            // not as an exception.
            val response = apiService.generateFares(surveyResponseId = responseId, request = request)

            // Log response details
            SentryLogger.d(
                "fare_generation_response_received " +
                    "responseId=$responseId " +
                    "statusCode=${response.code()} " +
                    "isSuccessful=${response.isSuccessful} " +
                    "hasBody=${response.body() != null}",
            )
            android.util.Log.d(
                "OnboardingFareGeneration",
                "Response received: responseId=$responseId, statusCode=${response.code()}, " +
                    "isSuccessful=${response.isSuccessful}, hasBody=${response.body() != null}",
            )

            // Only a successful response with a body fills the generated fares and goals.
            if (response.isSuccessful) {
                val body = response.body()
                // A successful status can still carry no body; that case shows results without
                // fares.
                if (body != null) {
                    SentryLogger.d(
                        "fare_generation_success " +
                            "responseId=$responseId " +
                            "faresCount=${body.fares.size} " +
                            "goalsPresent=true " +
                            "autoLocationDetected=true",
                    )
                    android.util.Log.i(
                        "OnboardingFareGeneration",
                        "✅ SUCCESS: Auto location detected and fares generated! " +
                            "responseId=$responseId, faresCount=${body.fares.size}, goals present",
                    )
                    // These fares are what uploadGeneratedFares sends when onboarding completes.
                    updateUiState {
                        it.copy(
                            isLoading = false,
                            generatedFares = body.fares,
                            userGoals = body.goals,
                        )
                    }
                    // The user may have backed out of the loading step meanwhile, in which case
                    // the step is left alone.
                    if (_currentStepFlow.value == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING) {
                        _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS
                    }
                    // Clears the handle so onPreviousStep has nothing left to cancel.
                    fareGenerationJob = null
                } else {
                    SentryLogger.e(
                        "fare_generation_empty_response " +
                            "responseId=$responseId " +
                            "statusCode=${response.code()}",
                    )
                    android.util.Log.e(
                        "OnboardingFareGeneration",
                        "❌ ERROR: Empty response body! responseId=$responseId, statusCode=${response.code()}",
                    )
                    updateUiState { it.copy(isLoading = false) }
                    if (_currentStepFlow.value == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING) {
                        _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS
                    }
                    fareGenerationJob = null
                }
            } else {
                // Error responses are logged with their status and message, then treated like the
                // empty-body case.
                val statusCode = response.code()
                // A missing error body becomes an empty string, so the checks below still run.
                val errorBody = response.errorBody()?.string() ?: ""
                // Only used in the log lines, not in the flow.
                val autoLocationFailed = errorBody.contains("location", ignoreCase = true)

                SentryLogger.e(
                    "fare_generation_api_error " +
                        "responseId=$responseId " +
                        "statusCode=$statusCode " +
                        "statusMessage=${response.message()} " +
                        "autoLocationFailed=$autoLocationFailed " +
                        "errorBody=${errorBody.take(500)}",
                )
                android.util.Log.e(
                    "OnboardingFareGeneration",
                    "❌ API ERROR: responseId=$responseId, status=$statusCode ${response.message()}, " +
                        "autoLocationFailed=$autoLocationFailed",
                )
                android.util.Log.e(
                    "OnboardingFareGeneration",
                    "Error details: ${errorBody.take(200)}",
                )

                // Results are still shown, without generated fares.
                updateUiState { it.copy(isLoading = false) }
                if (_currentStepFlow.value == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING) {
                    _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS
                }
                fareGenerationJob = null
            }
        } catch (e: Exception) {
            SentryLogger.e(
                "fare_generation_exception " +
                    "responseId=$responseId " +
                    "exceptionType=${e.javaClass.simpleName} " +
                    "exceptionMessage=${e.message ?: "Unknown error"} " +
                    "stackTrace=${e.stackTraceToString().take(500)}",
            )
            android.util.Log.e(
                "OnboardingFareGeneration",
                "💥 EXCEPTION: responseId=$responseId, type=${e.javaClass.simpleName}, message=${e.message ?: "Unknown"}",
            )
            android.util.Log.e("OnboardingFareGeneration", "Exception stack trace:", e)
            // Exceptions end the same way as HTTP errors: spinner off, results shown without
            // fares.
            updateUiState { it.copy(isLoading = false) }
            if (_currentStepFlow.value == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING) {
                _currentStepFlow.value = OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS
            }
            fareGenerationJob = null
        }
    }

    /**
     * Turns stored quiz selections into survey answers. Each answer is checked against the survey
     * definition, and the list is sorted by question key.
     */
    private fun buildDriverSurveyAnswers(): List<SurveyAnswerSubmission> {
        // Adds an answer only for a SingleSelect entry whose value is one of the question's
        // options.
        fun addSingleSelection(
            selections: Map<OnboardingStep, QuizSelection>,
            target: MutableList<SurveyAnswerSubmission>,
            step: OnboardingStep,
            questionKey: String,
        ) {
            // A missing entry or one of another selection type is skipped.
            val selection = selections[step] as? QuizSelection.SingleSelect ?: return
            // A single selection with a null value is skipped.
            val value = selection.selectedValue ?: return
            // An unknown key or a question without options means the value is not checked.
            val question = DriverOnboardingSurvey.questionByKey[questionKey]
            // Null when the question is unknown or has no options.
            val options = question?.options
            // Only accept values that match one of the question's options
            if (options != null && options.none { it.value == value }) {
                // The value is not among the options, so no answer is added.
                return
            }
            target +=
                SurveyAnswerSubmission(
                    questionKey = questionKey,
                    answer = SurveyAnswerValue.SingleSelect(value),
                )
        }

        // Adds a multi-select answer from the values the survey definition accepts, in the
        // definition's sort order.
        fun addMultiSelection(
            selections: Map<OnboardingStep, QuizSelection>,
            target: MutableList<SurveyAnswerSubmission>,
            step: OnboardingStep,
            questionKey: String,
        ) {
            // Only a MultipleSelect entry can produce a multi-select answer.
            val selection = selections[step] as? QuizSelection.MultipleSelect ?: return
            val values = selection.selectedValues
            // An empty set adds nothing.
            if (values.isNullOrEmpty()) {
                return
            }
            // Values the question does not know are dropped; if none remain, no answer is added.
            val filtered = DriverOnboardingSurvey.filterValidValues(questionKey, values)
            // An empty filtered set adds nothing.
            if (filtered.isNotEmpty()) {
                target +=
                    SurveyAnswerSubmission(
                        questionKey = questionKey,
                        answer = SurveyAnswerValue.MultiSelect(DriverOnboardingSurvey.sortValues(questionKey, filtered)),
                    )
            }
        }

        // Read from the UI state, which holds both restored and newly entered selections.
        val selections = uiState.value.quizSelections
        val answers = mutableListOf<SurveyAnswerSubmission>()

        // Each quiz step maps to one fixed survey question key.
        addSingleSelection(selections, answers, OnboardingStep.QUIZ_DRIVING_SETUP, "driving_setup")
        addSingleSelection(selections, answers, OnboardingStep.QUIZ_RIDES_PER_WEEK, "rides_per_week")
        addMultiSelection(selections, answers, OnboardingStep.QUIZ_RIDER_SOURCE, "rider_sources")

        // The earnings step stores free text, which is parsed into a number below.
        val weeklyEarningsSelection = selections[OnboardingStep.QUIZ_WEEKLY_EARNINGS] as? QuizSelection.TextInput
        // Null when the text is missing or contains no digits.
        val weeklyEarnings = parseWeeklyEarnings(weeklyEarningsSelection?.text)
        // Lower bound from the question's validation, if the definition has one.
        val weeklyEarningsMin =
            DriverOnboardingSurvey
                .questionByKey["earnings_goal_per_week"]
                ?.validation
                ?.min
        // Example: with a minimum of 100, an entry of 50 is dropped and 1250.5 is kept; with no
        // minimum, any parsed number is kept.
        if (weeklyEarnings != null && (weeklyEarningsMin == null || weeklyEarnings >= weeklyEarningsMin)) {
            answers +=
                SurveyAnswerSubmission(
                    questionKey = "earnings_goal_per_week",
                    answer = SurveyAnswerValue.Number(weeklyEarnings),
                )
        }

        // The remaining quiz steps, in stepOrder order; the final sort fixes the output order
        // anyway.
        addSingleSelection(selections, answers, OnboardingStep.QUIZ_BUSINESS_CHALLENGES, "hardest_part")
        addSingleSelection(selections, answers, OnboardingStep.QUIZ_TRIP_TYPE, "trip_mix")
        addMultiSelection(selections, answers, OnboardingStep.QUIZ_PAYMENT_METHOD, "payment_methods")
        addSingleSelection(selections, answers, OnboardingStep.QUIZ_VEHICLE_TYPE, "vehicle_description")

        // Sorted by key, so the order is driving_setup, earnings_goal_per_week, hardest_part,
        // payment_methods, rider_sources, rides_per_week, trip_mix, vehicle_description.
        return answers.sortedBy { it.questionKey }
    }

    /**
     * Reads the first number in free text. For example, "1,250.50 per week" becomes 1250.5,
     * "500-700" becomes 500 and "-50" becomes 50.
     */
    private fun parseWeeklyEarnings(raw: String?): Double? {
        // Null or blank input gives null.
        if (raw.isNullOrBlank()) return null
        // Commas are removed first, so grouping separators do not split the number.
        val normalized = raw.replace(",", "")
        // Matches digits with an optional fractional part; other characters, including a minus
        // sign, are ignored.
        val match = "(\\d+(?:\\.\\d+)?)".toRegex().find(normalized)
        // No match gives null.
        return match?.value?.toDoubleOrNull()
    }

    /**
     * Saves each generated fare as the signed-in user's own fare. Errors never reach
     * completeOnboarding, so a failed upload does not stop completion.
     */
    private suspend fun uploadGeneratedFares() {
        try {
            val currentState = uiState.value
            val fares = currentState.generatedFares

            // With no generated fares, for example after a failed fare request, nothing is
            // uploaded.
            if (fares.isEmpty()) {
                SentryLogger.d("No generated fares to upload")
                return
            }

            // Get the current user
            val currentUser = profileRepository.user.value
            // Reads the current user once; with none signed in, nothing is uploaded.
            if (currentUser == null) {
                SentryLogger.e("Cannot upload fares - user not signed in")
                return
            }

            // Each fare gets a fresh random id, a 1-based title such as "Custom Fare 1", and the
            // user's id as owner. A failed fare is logged and the loop goes on to the next one.
            fares.forEachIndexed { index, fare ->
                try {
                    // Generate a unique ID for the fare
                    val fareId = UUID.randomUUID().toString()

                    // Create fare with sequential naming
                    val fareWithCustomTitle =
                        fare.copy(
                            id = fareId,
                            displayName = "Custom Fare ${index + 1}",
                            // Set sync metadata - generated fares are the driver's own fares
                            profileId = currentUser.id,
                        )

                    // Upload the fare using the repository's upsert mechanism
                    val result = fareRepository.upsertFare(fareWithCustomTitle)

                    // Checks the HTTP result of each upsert.
                    if (result.isSuccessful) {
                        SentryLogger.d("Successfully uploaded generated fare ${index + 1}")
                    } else {
                        SentryLogger.e("Failed to upload generated fare ${index + 1}: ${result.code()}")
                    }
                } catch (e: Exception) {
                    SentryLogger.e("Error uploading generated fare ${index + 1}: ${e.message}")
                }
            }

            // Reports the total number of generated fares, not the number uploaded successfully.
            SentryLogger.d("Completed uploading ${fares.size} generated fares as custom fares")
        } catch (e: Exception) {
            SentryLogger.e("Error during fare upload process: ${e.message}")
        }
    }

    /**
     * Builds the view model from the repositories' getInstance() singletons, passing through the
     * optional starting step.
     */
    class Factory(
        private val initialStep: OnboardingStep?,
    ) : ViewModelProvider.Factory {
        /**
         * The requested model class is not checked; an OnboardingViewModel is always built and
         * cast to T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            OnboardingViewModel(
                dataStoreRepository = DataStoreRepository.getInstance(),
                surveyRepository = SurveyRepository.getInstance(),
                profileRepository = ProfileRepository.getInstance(),
                fareRepository = FareRepository.getInstance(),
                apiService = ApiService.getInstance(),
                supabaseRepository = SupabaseRealtimeRepository.getInstance(),
                currencyRepository = CurrencyRepository.getInstance(),
                initialStep = initialStep,
            ) as T
    }
}
