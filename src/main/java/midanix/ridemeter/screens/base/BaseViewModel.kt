/*
 * Base ViewModel for screens whose UI state is a BaseUiState subtype: it publishes that state as a
 * StateFlow and sends one-shot effects such as toasts and navigation through a channel. Every
 * state change goes through updateUiState, which also emits loading-state analytics, replays
 * visibility events that were queued while testTag was invalid, and fires registered
 * state-transition events. The dark-theme, refreshing and alert-dialog fields are changed by
 * rebuilding the state through its primary constructor via reflection. Subclasses hook into
 * onScreenShown, onScreenResumed and onScreenPaused; resume and pause also start and stop fused
 * location updates when usesCurrentLocation is true. Navigation goes through either
 * UserNavigationRepository or the effect channel, chosen by a remote config flag.
 */
package midanix.ridemeter.screens.base

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.superwall.sdk.Superwall
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.presentation.register
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.common.util.PermissionUtils
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.Location
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.PermissionRequestRepository
import midanix.ridemeter.repository.PermissionResultState
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.nav.UserNavigationRepository
import midanix.ridemeter.screens.base.nav.ViewAction
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * Subclasses supply the initial state and testTag. The repositories default to their getInstance
 * singletons and can be replaced through the constructor.
 */
abstract class BaseViewModel<T : BaseUiState>(
    initialState: T,
    protected val userNavigationRepository: UserNavigationRepository = UserNavigationRepository.getInstance(),
    val remoteConfigRepository: RemoteConfigRepository = RemoteConfigRepository.getInstance(),
    open val dataStoreRepository: DataStoreRepository = DataStoreRepository.getInstance(),
    val analyticsRepository: AnalyticsRepository = AnalyticsRepository.getInstance(),
    protected val subscriptionRepository: SubscriptionRepository = SubscriptionRepository.getInstance(),
    protected val permissionRequestRepository: PermissionRequestRepository = PermissionRequestRepository.getInstance(),
) : ViewModel() {

    /**
     * Overriding this with true makes onScreenResumed request location permissions and start
     * updates, and makes onScreenPaused stop them. With the default false, neither touches
     * location.
     */
    protected open val usesCurrentLocation: Boolean = false

    // UI state flow
    private val _uiState = MutableStateFlow(initialState)
    /**
     * Read-only view of the state; the only write to _uiState is inside updateUiState.
     */
    val uiState: StateFlow<T> = _uiState.asStateFlow()

    /**
     * With an UNLIMITED buffer, send never suspends. Effects sent while nothing collects are kept
     * until a collector arrives, and receiveAsFlow hands each effect to just one collector.
     */
    private val _viewEffects = Channel<BaseViewEffect>(Channel.UNLIMITED)
    val viewEffects: Flow<BaseViewEffect> = _viewEffects.receiveAsFlow()

    // Analytics tracking for state transitions
    private val stateTransitions = mutableMapOf<String, Boolean>()

    // Analytics queue flushing system
    private val deferredAnalyticsQueue = mutableListOf<DeferredAnalyticsEvent>()

    /**
     * Holds "componentType:action" without the tag. The tag is prefixed only when
     * flushDeferredAnalytics replays the event. The only code that queues events sets
     * isVisibilityEvent to true.
     */
    private data class DeferredAnalyticsEvent(
        val eventName: String,
        val isDialog: Boolean,
        val isVisibilityEvent: Boolean
    )

    // Registry to store state transition logic per screen
    private val registeredStateTransitions = mutableMapOf<String, (T) -> Boolean>()

    // Track last validity state for change detection
    private var lastTestTagValidity: Boolean = false

    /**
     * Last loading state that produced a "pls_*:shown" event. It is null until either
     * updateUiState or trackInitialLoadingStateIfNeeded tracks one.
     */
    private var lastTrackedLoadingState: LoadingState? = null

    /**
     * Ensures the initial loading state is reported at most once per ViewModel, however often the
     * screen is shown.
     */
    private var initialLoadingStateTracked = false

    /**
     * Returns the latest published value, so it reflects any updateUiState call made earlier on
     * the same thread.
     */
    protected val currentState: T
        get() = _uiState.value

    // Location-related properties
    private var locationProvider: FusedLocationProviderClient? = null
    /**
     * Kept after stopLocationUpdates so that later resumes reuse the same callback object.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Set synchronously on resume and pause, and read again after the suspending permission check.
     * A pause during that check therefore stops updates from starting.
     */
    private var isScreenResumed = false

    /**
     * Each nightMode emission goes through updateDarkTheme until viewModelScope is cancelled.
     * State classes without an isDarkTheme constructor parameter are left unchanged.
     */
    init {
        // Keep the dark theme flag of the UI state in sync with the night mode preference
        dataStoreRepository.userPreferencesFlow
            .map { it.nightMode }
            .onEach { updateDarkTheme(it) }
            .launchIn(viewModelScope)
    }

    /**
     * Order matters. The new state is computed, loading analytics are sent, the state is
     * published, testTag validity is rechecked, and then registered transitions are evaluated
     * against the published value.
     */
    fun updateUiState(update: (T) -> T) {
        val oldState = _uiState.value
        val newState = update(oldState)

        // An event fires only when the loading state differs both from the previous state and from
        // the last tracked one. For example, with LOADING already tracked at screen show, a later
        // update LOADING→LOADING sends nothing, and LOADING→SUCCESS sends "pls_success:shown".
        if (oldState.primaryLoadingState != newState.primaryLoadingState &&
            newState.primaryLoadingState != lastTrackedLoadingState
        ) {
            lastTrackedLoadingState = newState.primaryLoadingState
            try {
                val event = when (newState.primaryLoadingState) {
                    LoadingState.LOADING -> "pls_loading"
                    LoadingState.SUCCESS -> "pls_success"
                    LoadingState.ERROR -> "pls_error"
                }
                analyticsRepository.track("$event:shown")
            } catch (_: Exception) {
                // Ignore analytics errors
            }
        }

        // The state is published before testTag is read, so a tag derived from state sees the new
        // values.
        _uiState.value = newState

        // Check for testTag changes and flush analytics if needed
        val currentTestTagValidity = isTestTagValid()
        // Only the invalid→valid edge flushes. lastTestTagValidity starts false, so the first
        // update that sees a valid tag replays the queue.
        if (currentTestTagValidity && !lastTestTagValidity) {
            // TestTag just became valid, flush queued analytics
            flushDeferredAnalytics()
        }
        lastTestTagValidity = currentTestTagValidity

        // Runs after publishing, so each transition predicate sees the same state that collectors
        // receive.
        trackRegisteredStateTransitions(_uiState.value)
    }

    /**
     * Reports whatever loading state exists when the screen is first shown. It also records that
     * state so that updateUiState does not report it again.
     */
    private fun trackInitialLoadingStateIfNeeded() {
        if (!initialLoadingStateTracked) {
            initialLoadingStateTracked = true
            val initialState = currentState.primaryLoadingState
            lastTrackedLoadingState = initialState

            try {
                val event = when (initialState) {
                    LoadingState.LOADING -> "pls_loading"
                    LoadingState.SUCCESS -> "pls_success"
                    LoadingState.ERROR -> "pls_error"
                }
                analyticsRepository.track("$event:shown")
            } catch (_: Exception) {
                // Ignore analytics errors
            }
        }
    }

    /**
     * This goes through tryUpdateProperty, so a state class without isDarkTheme, or a failure
     * during the reflective copy, leaves the state as it was instead of throwing.
     */
    protected fun updateDarkTheme(isDarkTheme: Boolean?) {
        updateUiState { currentState ->
            tryUpdateProperty(currentState, "isDarkTheme", isDarkTheme) { state, value ->
                copyWithDarkTheme(state, value as Boolean?)
            }
        }
    }

    /**
     * Used only by onRefresh, around refreshAction.
     */
    private fun updateRefreshingState(isRefreshing: Boolean) {
        updateUiState { currentState ->
            tryUpdateProperty(currentState, "isRefreshing", isRefreshing) { state, value ->
                copyWithIsRefreshing(state, value as Boolean)
            }
        }
    }

    /**
     * Calls updateFunction only when the primary constructor has a parameter with that exact name.
     * Any exception, including the IllegalStateException thrown by the copy helpers, is caught
     * here and yields the unchanged state.
     */
    private fun tryUpdateProperty(
        currentState: T,
        propertyName: String,
        newValue: Any?,
        updateFunction: (T, Any?) -> T,
    ): T {
        return try {
            val kClass = currentState::class
            val constructor = kClass.primaryConstructor ?: return currentState
            val params = constructor.parameters

            if (params.any { it.name == propertyName }) {
                updateFunction(currentState, newValue)
            } else {
                currentState
            }
        } catch (_: Exception) {
            currentState
        }
    }

    /**
     * Rebuilds the state by reading every member property by name and passing values to the
     * primary constructor matched by parameter name. For example, S(isDarkTheme=false, count=3)
     * becomes the map {isDarkTheme=false, count=3}, then {isDarkTheme=true, count=3}, and then
     * S(true, 3). A parameter with no property of the same name gets null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun copyWithDarkTheme(currentState: T, newIsDarkTheme: Boolean?): T {
        return try {
            val kClass = currentState::class
            val constructor =
                kClass.primaryConstructor ?: throw IllegalStateException("No primary constructor found")
            val parameters = constructor.parameters

            val propertyValues =
                kClass.memberProperties.associate { property ->
                    property.isAccessible = true
                    // isAccessible lets private properties be read. The cast to KProperty1<Any, *>
                    // is what allows calling get on an instance of an unknown subtype.
                    property.name to (property as KProperty1<Any, *>).get(currentState)
                }.toMutableMap()

            propertyValues["isDarkTheme"] = newIsDarkTheme

            val constructorArgs = parameters.map { param ->
                propertyValues[param.name]
            }.toTypedArray()

            // call passes every parameter explicitly, so constructor defaults never apply. A null
            // passed to a non-null parameter makes call throw, which is wrapped below.
            constructor.call(*constructorArgs)
        } catch (e: Exception) {
            throw IllegalStateException(
                "Failed to update isDarkTheme for ${currentState::class.simpleName}. " +
                    "Ensure the UI state is a data class that extends BaseUiState.",
                e
            )
        }
    }

    /**
     * Same reflective rebuild as copyWithDarkTheme, but it overrides isRefreshing with a non-null
     * Boolean.
     */
    @Suppress("UNCHECKED_CAST")
    private fun copyWithIsRefreshing(currentState: T, newIsRefreshing: Boolean): T {
        return try {
            val kClass = currentState::class
            val constructor =
                kClass.primaryConstructor ?: throw IllegalStateException("No primary constructor found")
            val parameters = constructor.parameters

            val propertyValues =
                kClass.memberProperties.associate { property ->
                    property.isAccessible = true
                    property.name to (property as KProperty1<Any, *>).get(currentState)
                }.toMutableMap()

            propertyValues["isRefreshing"] = newIsRefreshing

            val constructorArgs = parameters.map { param ->
                propertyValues[param.name]
            }.toTypedArray()

            constructor.call(*constructorArgs)
        } catch (e: Exception) {
            throw IllegalStateException(
                "Failed to update isRefreshing for ${currentState::class.simpleName}. " +
                    "Ensure the UI state is a data class that extends BaseUiState.",
                e
            )
        }
    }

    fun dismissGeneralAlertDialog() {
        // Unlike the dark-theme and refreshing updates, this bypasses tryUpdateProperty. A state
        // class without generalAlertDialog therefore makes the copy throw out of updateUiState to
        // the caller.
        updateUiState { currentState ->
            copyWithGeneralAlertDialog(currentState, null)
        }
    }

    /**
     * Same reflective rebuild; null clears the dialog.
     */
    @Suppress("UNCHECKED_CAST")
    private fun copyWithGeneralAlertDialog(
        currentState: T,
        newGeneralAlertDialog: GeneralAlertDialog?
    ): T {
        return try {
            val kClass = currentState::class
            val constructor =
                kClass.primaryConstructor ?: throw IllegalStateException("No primary constructor found")
            val parameters = constructor.parameters

            val propertyValues =
                kClass.memberProperties.associate { property ->
                    property.isAccessible = true
                    property.name to (property as KProperty1<Any, *>).get(currentState)
                }.toMutableMap()

            propertyValues["generalAlertDialog"] = newGeneralAlertDialog

            val constructorArgs = parameters.map { param ->
                propertyValues[param.name]
            }.toTypedArray()

            constructor.call(*constructorArgs)
        } catch (e: Exception) {
            throw IllegalStateException(
                "Failed to update generalAlertDialog for ${currentState::class.simpleName}. " +
                    "Ensure the UI state is a data class that extends BaseUiState.",
                e
            )
        }
    }

    // ViewEffect management
    fun sendViewEffect(effect: BaseViewEffect) {
        // Launched in viewModelScope, so effects sent after the ViewModel is cleared are dropped.
        viewModelScope.launch {
            _viewEffects.send(effect)
        }
    }

    /**
     * setViewAction runs in a coroutine, so callers return before the action is delivered.
     */
    protected fun sendViewAction(viewAction: ViewAction) {
        viewModelScope.launch {
            userNavigationRepository.setViewAction(viewAction)
        }
    }

    // Handle refresh action
    fun onRefresh() {
        // The finally block resets isRefreshing even if refreshAction throws or the coroutine is
        // cancelled. The inner try keeps an analytics failure from skipping the refresh.
        viewModelScope.launch {
            try {
                try {
                    analyticsRepository.track("screen:pull_to_refresh")
                } catch (_: Exception) { }
                updateRefreshingState(true)
                refreshAction()
            } finally {
                updateRefreshingState(false)
            }
        }
    }

    /**
     * Unlike onRefresh, this does not toggle isRefreshing.
     */
    fun onRetry() {
        viewModelScope.launch {
            retryAction()
        }
    }

    // Override this in subclasses for screen-specific refresh behavior
    protected open suspend fun refreshAction() {
        // Default: do nothing
    }

    protected open suspend fun retryAction() {
        // Default: do nothing
    }

    // Handle back navigation
    open fun onBackNavigation() {
        // Subclasses can override this to intercept back presses and still call navigateBack.
        navigateBack()
    }

    /**
     * Tracks the dismiss click and then navigates back.
     */
    open fun onDialogDismissButtonClicked() {
        try {
            analyticsRepository.track("dialog_dismiss_button:clicked")
        } catch (_: Exception) { }
        navigateBack()
    }

    // Navigate backward
    fun navigateBack() {
        // The remote flag decides the channel. True routes PopBackStack through
        // UserNavigationRepository; false sends NavigateBack as a view effect for the screen to
        // handle.
        try {
            analyticsRepository.track("screen:navigateBack")
        } catch (_: Exception) { }

        if (remoteConfigRepository.getBoolean("android_enable_user_navigation_repository")) {
            sendViewAction(ViewAction.PopBackStack)
        } else {
            sendViewEffect(BaseViewEffect.NavigateBack)
        }
    }

    /**
     * Uses the same flag as navigateBack, so both kinds of navigation always take the same path.
     */
    protected fun navigateToRoute(route: Any) {
        if (remoteConfigRepository.getBoolean("android_enable_user_navigation_repository")) {
            sendViewAction(ViewAction.NavigateToRoute(route))
        } else {
            sendViewEffect(BaseViewEffect.NavigateToRoute(route))
        }
    }

    protected fun launchPlacesAutocomplete(config: AutocompleteConfig) {
        sendViewEffect(BaseViewEffect.LaunchPlacesAutocomplete(config))
    }

    /**
     * Executes the given action if the user has a Meter Pro subscription or the additional
     * condition is not met. Otherwise, if a placement is given, triggers a Superwall paywall.
     *
     * @param action The action to execute if user has subscription or the condition is not met
     */
    protected fun executeIfMeterProEnabled(
        additionalCondition: () -> Boolean = { true },
        placement: String? = null,
        action: () -> Unit
    ) {
        // Checks run in this order: subscription, then additionalCondition, then placement. For
        // example, with no subscription, a condition of true and a null placement, neither the
        // action nor the paywall runs.
        if (subscriptionRepository.isMeterProEnabled.value) {
            action()
        } else if (!additionalCondition()) {
            action()
        } else if (placement != null) {
            // Trigger Superwall feature paywall
            viewModelScope.launch {
                try {
                    // Set up presentation handler for one-time events
                    val handler = PaywallPresentationHandler().apply {
                        // The handler callbacks only log and track. None of them runs action, so
                        // the gated action is not executed from this path.
                        onPresent {
                            analyticsRepository.track("feature_paywall_presented")
                            SentryLogger.d("Superwall feature paywall presented: ${it.name}")
                        }
                        onDismiss { info, result ->
                            analyticsRepository.track("feature_paywall_dismissed")
                            SentryLogger.d("Superwall feature paywall dismissed: ${info.name}, result: $result")
                        }
                        // Falls back to the subscription screen when presentation fails. This is
                        // the same as the catch branch below.
                        onError {
                            analyticsRepository.track("feature_paywall_error")
                            SentryLogger.e("Superwall feature paywall error: ${it.message}")
                            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.upgrade_meter_pro_to_enjoy_this_feature)))
                            navigateToRoute(ManageSubscriptionScreenRoute)
                        }
                        onSkip { reason ->
                            analyticsRepository.track("feature_paywall_skipped")
                            SentryLogger.d("Superwall feature paywall skipped: $reason")
                        }
                    }

                    // This toast is sent before register, so it appears whatever the paywall does.
                    // An onError callback then adds a second identical toast.
                    sendToast(R.string.upgrade_meter_pro_to_enjoy_this_feature)
                    Superwall.instance.register(placement, handler = handler)

                    SentryLogger.d("Superwall feature paywall triggered")

                } catch (e: Exception) {
                    // Reached when building the handler or calling register throws, rather than
                    // when presentation fails later, which onError handles.
                    SentryLogger.e("Failed to trigger Superwall feature paywall: ${e.message}")
                    // Fall back to navigation to subscription screen
                    sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.upgrade_meter_pro_to_enjoy_this_feature)))
                    navigateToRoute(ManageSubscriptionScreenRoute)
                }
            }
        }
    }

    // Toast methods
    fun sendToast(@StringRes stringRes: Int, vararg formatArgs: Any) {
        // formatArgs are forwarded to StringWrapper.fromResource for formatting the string
        // resource.
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(stringRes, *formatArgs)))
    }

    protected fun sendToast(stringLiteral: String) {
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromString(stringLiteral)))
    }

    /**
     * Shows the fixed network_error resource.
     */
    fun sendNetworkErrorToast() {
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
    }

    // Method to set screen visibility and handle analytics
    fun onVisibilityChanged(isVisible: Boolean, isDialog: Boolean) {
        // Visibility analytics are tracked, or queued if testTag is invalid. The current screen or
        // dialog is set only for tags that do not contain "null" in any letter case.
        if (isVisible) {
            trackDirectAnalyticsOrQueue("viewed", isDialog)
            try {
                val tag = testTag
                if (!tag.contains("null", ignoreCase = true)) {
                    if (isDialog) {
                        analyticsRepository.setCurrentDialog(tag)
                    } else {
                        analyticsRepository.setCurrentScreen(tag)
                    }
                }
            } catch (_: Exception) {
                // Ignore analytics errors
            }
        } else {
            trackDirectAnalyticsOrQueue("hidden", isDialog)
        }
    }

    // Lifecycle hooks
    fun onScreenShown() {
        // This runs in a coroutine so that screenShownAction can suspend. The initial loading
        // state is tracked before the subclass hook runs.
        viewModelScope.launch {
            // Set analytics screen/dialog when screen becomes visible
            try {
                if (currentState.isVisible && !testTag.contains("null", ignoreCase = true)) {
                    if (currentState.isDialog) {
                        analyticsRepository.setCurrentDialog(testTag)
                    } else {
                        analyticsRepository.setCurrentScreen(testTag)
                    }
                }
            } catch (_: Exception) {
                // Ignore analytics errors
            }
            trackInitialLoadingStateIfNeeded()
            screenShownAction()
        }
    }

    // Override this in subclasses for screen-specific shown behavior
    protected open suspend fun screenShownAction() {
        // Default: do nothing
    }

    /**
     * The flag is set before launching, so the post-permission check in the coroutine can see a
     * pause that happens in between.
     */
    fun onScreenResumed(context: Context) {
        isScreenResumed = true
        // Set analytics screen/dialog when screen becomes visible
        if (currentState.isVisible) {
            if (currentState.isDialog) {
                analyticsRepository.setCurrentDialog(testTag)
            } else {
                analyticsRepository.setCurrentScreen(testTag)
            }
        }

        // checkLocationPermissions may suspend while a permission request is pending.
        // isScreenResumed is read only after it returns.
        viewModelScope.launch {
            // Start location updates if this screen uses current location
            if (usesCurrentLocation) {
                if (checkLocationPermissions() && isScreenResumed) {
                    startLocationUpdates(context)
                }
            }
            screenResumedAction(context)
        }
    }

    // Override this in subclasses for screen-specific resume behavior
    protected open suspend fun screenResumedAction(context: Context) {
        // Default: do nothing
    }

    /**
     * The flag is cleared synchronously, so a pending resume coroutine stops short of starting
     * location updates.
     */
    fun onScreenPaused() {
        isScreenResumed = false
        // Clear analytics dialog when screen loses focus
        if (currentState.isDialog) {
            analyticsRepository.clearCurrentDialog()
        }
        // Stopping is a no-op if updates were never started, because the callback is then still
        // null.
        viewModelScope.launch {
            // Stop location updates if this screen uses current location
            if (usesCurrentLocation) {
                stopLocationUpdates()
            }
            screenPausedAction()
        }
    }

    // Override this in subclasses for screen-specific pause behavior
    protected open suspend fun screenPausedAction() {
        // Default: do nothing
    }

    /**
     * Prefix for visibility events. A blank tag, or one containing "null" in any letter case,
     * counts as invalid and makes visibility events queue.
     */
    abstract val testTag: String

    // Analytics helper methods
    private fun isTestTagValid(tag: String? = null): Boolean {
        var testTag = tag
        if (testTag == null) {
            try {
                testTag = this.testTag
            } catch (_: Exception) {
                return false
            }
        }
        return testTag != null && testTag.isNotBlank() && !testTag.contains("null", ignoreCase = true)
    }

    /**
     * Only visibility events are replayed, and the whole queue is cleared even if some track calls
     * throw. Queued events are tracked under the tag read now, as are
     * setCurrentScreen/setCurrentDialog.
     */
    private fun flushDeferredAnalytics() {
        // The tag is read once, so every replayed event and the screen/dialog setting use the same
        // value.
        if (!isTestTagValid()) {
            return
        }

        val currentTestTag = this.testTag
        deferredAnalyticsQueue.forEach { deferredEvent ->
            try {
                if (deferredEvent.isVisibilityEvent) {
                    analyticsRepository.track("$currentTestTag:${deferredEvent.eventName}", null, false)
                    // Stored names look like "screen:viewed", so only "viewed" events set the
                    // current screen or dialog, and "hidden" events are just tracked.
                    if (deferredEvent.eventName.endsWith(":viewed")) {
                        if (deferredEvent.isDialog) {
                            analyticsRepository.setCurrentDialog(currentTestTag)
                        } else {
                            analyticsRepository.setCurrentScreen(currentTestTag)
                        }
                    }
                }
            } catch (_: Exception) { }
        }

        // The queue is cleared even when some track calls threw, so no event is replayed twice.
        deferredAnalyticsQueue.clear()
    }

    /**
     * For example, testTag "Home" with isDialog false and action "viewed" tracks
     * "Home:screen:viewed". A tag of "null" instead queues "screen:viewed".
     */
    private fun trackDirectAnalyticsOrQueue(action: String, isDialog: Boolean) {
        val componentType = if (isDialog) "dialog" else "screen"

        // If the getter throws, the event is dropped rather than queued.
        val testTag = try {
            this.testTag
        } catch (_: Exception) {
            return
        }
        val eventName = "$testTag:$componentType:$action"
        val isValid = isTestTagValid(testTag)

        if (isValid) {
            try {
                analyticsRepository.track(eventName, null, false)
            } catch (_: Exception) { }
        } else {
            deferredAnalyticsQueue.add(DeferredAnalyticsEvent("$componentType:$action", isDialog, true))
        }
    }

    // State transition tracking
    private fun trackRegisteredStateTransitions(currentState: T) {
        // Called after every updateUiState, so registered predicates run on each state change.
        registeredStateTransitions.forEach { (stateName, stateLogic) ->
            trackStateTransition(stateName, stateLogic(currentState))
        }
    }

    /**
     * Registering an existing name replaces its predicate. The predicate is first evaluated on the
     * next updateUiState, not now.
     */
    protected fun registerStateTransition(stateName: String, stateLogic: (T) -> Boolean) {
        registeredStateTransitions[stateName] = stateLogic
    }

    /**
     * Edge-triggered, and unseen names start as false. For example, the sequence false, true,
     * true, false, true sends "state_transition:name" twice.
     */
    protected fun trackStateTransition(stateName: String, isCurrentlyInState: Boolean) {
        val lastState = stateTransitions[stateName] ?: false
        stateTransitions[stateName] = isCurrentlyInState

        if (isCurrentlyInState && !lastState) {
            try {
                analyticsRepository.track("state_transition:$stateName")
            } catch (_: Exception) { }
        }
    }

    /* Location */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates(context: Context) {
        // Created once and reused on later resumes.
        if (locationProvider == null) {
            locationProvider = LocationServices.getFusedLocationProviderClient(context)
        }

        // The same callback instance is kept so that stopLocationUpdates can remove exactly what
        // was registered.
        if (locationCallback == null) {
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Results without a last location are ignored instead of being reported.
                    val location = locationResult.lastLocation ?: return
                    onLocationUpdated(Location(location.latitude, location.longitude))
                }
            }
        }

        // Asks for high-accuracy fixes at a 5000 ms interval, delivered no faster than every 2000
        // ms and batched for at most 10000 ms.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000
        ).apply {
            setWaitForAccurateLocation(false)
            setMinUpdateIntervalMillis(2000)
            setMaxUpdateDelayMillis(10000)
        }.build()

        // A SecurityException is swallowed, so a permission revoked after checkLocationPermissions
        // simply yields no updates.
        try {
            locationProvider?.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                null
            )
        } catch (_: SecurityException) {
        }
    }

    /**
     * The provider and callback are kept for reuse, so a later resume re-registers the same
     * callback.
     */
    private fun stopLocationUpdates() {
        locationCallback?.let { callback ->
            locationProvider?.removeLocationUpdates(callback)
        }
    }

    /**
     * Requests each required permission in turn and stops at the first one not GRANTED. Pending
     * requests are cleared before starting and again on failure.
     */
    private suspend fun checkLocationPermissions(): Boolean {
        permissionRequestRepository.clearPendingPermissionRequests()
        for (permission in PermissionUtils.getRequiredPermissionsForLocation()) {
            val result = permissionRequestRepository.requestPermission(permission)
            if (result != PermissionResultState.GRANTED) {
                permissionRequestRepository.clearPendingPermissionRequests()
                return false
            }
        }
        return true
    }

    /**
     * Receives each non-null last location from the fused callback as latitude and longitude.
     */
    protected open fun onLocationUpdated(location: Location) {
        // Override in subclasses to handle location updates
    }
}
