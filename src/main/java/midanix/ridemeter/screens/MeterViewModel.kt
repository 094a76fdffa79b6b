/*
 * Builds the main screen's UI state by merging fleet, billing, profile, scheduling, dispatch,
 * tracking, preferences, auth and remote-config flows in one combine that runs for the life of the
 * view model. That combine picks the start destination, decides whether the bottom navigation and
 * the two fleet warning dialogs show, and persists the auth flag it observes. Some work is handed
 * to the view as view effects: deep-link navigation, fleet-service checks and Play in-app updates.
 * The view must call the route, resume, activity-created and fleet-check callbacks for the
 * route-dependent state and the restart logic to work. After login, it also drives the consent
 * form, reloading it until the consent status is no longer REQUIRED.
 */
package midanix.ridemeter.screens

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.OnboardingScreenRoute
import midanix.ridemeter.RealtimeConnectionFunnel
import midanix.ridemeter.Screen
import midanix.ridemeter.SignInScreenRoute
import midanix.ridemeter.StartRideScreenRoute
import midanix.ridemeter.Tab
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleetengine.FleetEngineServiceManager
import midanix.ridemeter.fleetengine.FleetTrackingStatus
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.repository.DeveloperOptionsRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.ReviewPromptRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.nav.AppScreen
import midanix.ridemeter.screens.onboarding.notificationreminder.OnboardingReminderManager

class MeterViewModel(
  private val dispatchRepository: DispatchRepository = DispatchRepository.getInstance(),
  private val fleetEngineServiceManager: FleetEngineServiceManager? =
    FleetEngineServiceManager.getInstanceOrNull(),
  private val fleetRepository: FleetRepository = FleetRepository.getInstance(),
  private val profileRepository: ProfileRepository = ProfileRepository.getInstance(),
  private val remoteConfigRepo: RemoteConfigRepository = RemoteConfigRepository.getInstance(),
  private val scheduledRideRepository: ScheduledRideRepository = ScheduledRideRepository.Companion
    .getInstance(),
  subscriptionRepository: SubscriptionRepository = SubscriptionRepository.getInstance(),
  private val supabaseRealtimeRepository: SupabaseRealtimeRepository =
    SupabaseRealtimeRepository.getInstance(),
  private val tripRepository: TripRepository,
  private val developerOptionsRepository: DeveloperOptionsRepository = DeveloperOptionsRepository.getInstance(),
  private val reviewPromptRepository: ReviewPromptRepository = ReviewPromptRepository.getInstance(),
) : BaseViewModel<MeterUiState>(MeterUiState(), subscriptionRepository = subscriptionRepository) {
  override val testTag = "meter"

  /**
   * Last route reported by the view; feeds the combine for bottom-nav visibility and gives the
   * review prompt its previous value.
   */
  private val currentRoute = MutableStateFlow<Any?>(null)
  /**
   * Dismissal flags are held only in memory, so a new view model instance shows the dialogs again
   * if their conditions still hold.
   */
  private val fleetFinancialOnboardingDismissed = MutableStateFlow(false)
  private val fleetSubscriptionWarningDismissed = MutableStateFlow(false)

  /**
   * onAppStartUp runs before the combine is launched, so an initial start destination can be
   * written from the persisted flag before the auth status resolves.
   */
  init {
    onAppStartUp()

    // Captured by the combine lambda and kept across its runs, so the warning-shown event fires
    // only when the dialog goes from hidden to shown, not on every emission.
    var previousShowFleetFinancialOnboardingDialog = false

    combine(
        fleetRepository.fleet,
        profileRepository.stripeFinancialInfo,
        fleetFinancialOnboardingDismissed,
        fleetSubscriptionWarningDismissed,
        developerOptionsRepository.showFleetFinancialOnboardingDialogOverride,
        developerOptionsRepository.showFleetSubscriptionWarningDialogOverride,
        subscriptionRepository.isPremiumFleetEnabled,
        currentRoute,
        scheduledRideRepository.getScheduledRides(),
        fleetEngineServiceManager?.fleetTrackingStatus ?: flowOf(FleetTrackingStatus.OFFLINE),
        dataStoreRepository
          .userPreferencesFlow
          .map { it.currentUserProfileId }
          .filterNotNull()
          .flatMapLatest { dispatchRepository.getIncomingUnseenDispatches(it) },
        dataStoreRepository.userPreferencesFlow,
        supabaseRealtimeRepository.processedAuthStatus,
        remoteConfigRepo.isInitialized,
      ) {
          // The last value, remote config readiness, is ignored; its flow is combined only so the
          // block re-runs and re-reads the getBoolean flags once config has loaded.
          fleetState,
          stripeFinancialInfo,
          financialOnboardingDismissed,
          subscriptionWarningDismissed,
          showFinancialOnboardingOverride,
          showSubscriptionWarningOverride,
          isPremiumFleetEnabled,
          route,
          scheduledRides,
          trackingStatus,
          dispatchList,
          userPreferences,
          authStatus,
          _ ->
        val userId = supabaseRealtimeRepository.userSession?.user?.id
        // False when there is no fleet or no matching membership, because a null role never equals
        // OWNER.
        val userIsOwner =
          fleetState?.fleet_membership?.find { it.profile_id == userId }?.role ==
            ApiService.FleetMembershipRole.OWNER
        val accountLink = stripeFinancialInfo?.account?.onboardingUrl

        // Either override forces the dialog; otherwise every condition must hold, e.g. a non-owner
        // in a fleet with driver payouts enabled and an onboarding URL gets the dialog until
        // dismissed.
        val showFleetFinancialOnboardingDialog =
          showFinancialOnboardingOverride ||
            (!financialOnboardingDismissed &&
              fleetState != null &&
              !userIsOwner &&
              fleetState.finances?.driverPayoutsEnabled == true &&
              accountLink != null)

        // Non-owners of a fleet without premium see the warning unless they dismissed it; owners
        // never get it without the override.
        val showSubscriptionWarning =
          showSubscriptionWarningOverride ||
            (!subscriptionWarningDismissed &&
              fleetState != null &&
              !isPremiumFleetEnabled &&
              !userIsOwner)

        val isNewOnboardingFlowEnabled =
          remoteConfigRepo.getBoolean("android_enable_new_onboarding_flow")

        val enableNavigationGraphRestructure =
          remoteConfigRepository.getBoolean("android_enable_navigation_graph_restructure")

        // Rising-edge check: true after false tracks once; staying true does not track again.
        if (showFleetFinancialOnboardingDialog && !previousShowFleetFinancialOnboardingDialog) {
          analyticsRepository.track("fleet_financial_onboarding_warning_shown")
        }
        previousShowFleetFinancialOnboardingDialog = showFleetFinancialOnboardingDialog

        // The URL is cleared whenever the financial dialog is hidden, so the view never holds a
        // link for a dialog that is not shown.
        updateUiState { uiState ->
          uiState.copy(
            isFleetSubscriptionWarningVisible = showSubscriptionWarning,
            fleetData = fleetState,
            isFleetFinancialOnboardingWarningVisible = showFleetFinancialOnboardingDialog,
            fleetFinancialOnboardingUrl = if (showFleetFinancialOnboardingDialog) accountLink else null,
            hasPendingScheduledRides = scheduledRides.any { it.status == RideStatus.PENDING },
            authStatus = authStatus,
            dispatches = dispatchList,
            fleetTrackingStatus = trackingStatus,
            enableNewOnboardingFlow = isNewOnboardingFlowEnabled,
            startDestination =
              when {
                // A confirmed session persists the authenticated flag, so a later cold start that
                // sees Initializing goes straight to StartRide.
                authStatus is SessionStatus.Authenticated -> {
                  viewModelScope.launch(Dispatchers.IO) {
                    dataStoreRepository.setAuthenticated(true)
                  }
                  Screen.StartRide
                }
                // Clearing the flag makes later Initializing states route to onboarding or sign-in
                // instead of StartRide.
                authStatus is SessionStatus.NotAuthenticated -> {
                  viewModelScope.launch(Dispatchers.IO) {
                    dataStoreRepository.setAuthenticated(false)
                  }
                  if (isNewOnboardingFlowEnabled) OnboardingScreenRoute() else SignInScreenRoute(false)
                }
                // While the session is still loading, the persisted flag stands in for it; with
                // the flag false and the new flow on, the start is OnboardingScreenRoute.
                authStatus == SessionStatus.Initializing -> {
                  if (userPreferences.authenticated) Screen.StartRide
                  else if (isNewOnboardingFlowEnabled) OnboardingScreenRoute() else SignInScreenRoute(false)
                }
                else -> uiState.startDestination
              },
            useNavigationGraphRestructure = enableNavigationGraphRestructure,
            shouldShowBottomNav =
              when (route) {
                is Screen.StartRide,
                Screen.StartRide,
                StartRideScreenRoute,
                is Screen.ScheduledRides,
                Screen.ScheduledRides,
                is Screen.FleetManagement,
                Screen.FleetManagement,
                FleetMapScreenRoute,
                is Screen.Support,
                Screen.Support,
                is Tab.StartRide,
                Tab.StartRide,
                is Tab.ScheduledRides,
                Tab.ScheduledRides,
                is Tab.Fleet,
                Tab.Fleet,
                is Tab.Support,
                Tab.Support -> true
                else -> false
              },
          )
        }
      }
      .launchIn(viewModelScope)
  }

  /**
   * Starts entitlement checking and two coroutines: one sets a start destination from stored
   * preferences, the other keeps scheduled rides fetched for the current user.
   */
  private fun onAppStartUp() {
    subscriptionRepository.checkEntitlements()
    viewModelScope.launch(Dispatchers.IO) {
      // Reads only the first stored preferences value; later changes reach the UI through the
      // combine instead.
      val userPreferences = dataStoreRepository.userPreferencesFlow.first()
      Log.d("MeterViewModel", "onAppStartUp: authenticated = ${userPreferences.authenticated}")
      val isNewOnboardingFlowEnabled =
        remoteConfigRepo.getBoolean("android_enable_new_onboarding_flow")
      val startDestination =
        if (userPreferences.authenticated) Screen.StartRide
        else if (isNewOnboardingFlowEnabled) OnboardingScreenRoute() else SignInScreenRoute(false)
      updateUiState { it.copy(startDestination = startDestination) }
    }
    // This collect never completes, so it refetches scheduled rides on every non-null user
    // emission for as long as viewModelScope lives; null users are skipped.
    viewModelScope.launch(ApiService.coroutineExceptionHandler) {
      profileRepository.user.collect { user ->
        if (user != null) {
          scheduledRideRepository.fetchScheduledRidesForDriver(user.id)
        }
      }
    }
  }

  /**
   * Unknown links and the sign-in screen produce no navigation effect; every other resolved screen
   * is sent to the view.
   */
  fun onDeepLink(deepLink: String) {
    val appScreen = AppScreen.getFromDeeplinkUris(deepLink)
    if (appScreen != null && appScreen != AppScreen.SignInScreen) {
      sendViewEffect(MeterViewEffect.NavigateToScreen(appScreen))
    }
  }

  /**
   * Trip sync runs on IO with failures routed to the ApiService handler, so a failed sync does not
   * crash the app; the CheckFleetService effect asks the view to report back through
   * onFleetServiceCheck.
   */
  fun onResume() {
    viewModelScope.launch(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
      tripRepository.syncTrips()
    }
    sendViewEffect(MeterViewEffect.CheckFleetService)
  }

  /**
   * The previous route is read before the update so the review prompt gets the actual transition,
   * e.g. from StartRide to another screen.
   */
  fun onCurrentRouteChanged(route: Any?) {
    val previousRoute = currentRoute.value
    currentRoute.value = route
    viewModelScope.launch { reviewPromptRepository.maybeShowReviewPrompt(previousRoute, route) }

    // Cancel onboarding reminders when user navigates outside onboarding flow
    if (route !is OnboardingScreenRoute && route !is SignInScreenRoute) {
      // Any exception from the reminder manager is only logged, so navigation continues even if
      // reminders cannot be checked or cancelled.
      try {
        val manager = OnboardingReminderManager.getInstance()
        if (manager.isReminderScheduled()) {
          manager.cancelReminders()
          Log.d("MeterViewModel", "Onboarding reminders cancelled - user navigated to: $route")
        }
      } catch (e: Exception) {
        Log.d("MeterViewModel", "Could not cancel onboarding reminders: ${e.message}")
      }
    }
  }

  /**
   * The override is cleared as well, because the override is ORed into the show condition and
   * would keep the dialog visible otherwise.
   */
  fun dismissFleetFinancialOnboardingWarning() {
    fleetFinancialOnboardingDismissed.value = true
    developerOptionsRepository.setShowFleetFinancialOnboardingDialogOverride(false)
  }

  fun dismissFleetSubscriptionWarning() {
    fleetSubscriptionWarningDismissed.value = true
    developerOptionsRepository.setShowFleetSubscriptionWarningDialogOverride(false)
  }

  /**
   * If the service is not running but the stored preference still says the user shares with the
   * fleet, online sharing is restored; a running service or a false preference leaves things
   * unchanged.
   */
  fun onFleetServiceCheck(isRunning: Boolean) {
    if (!isRunning) {
      viewModelScope.launch {
        val userPreferences = dataStoreRepository.userPreferencesFlow.first()
        if (userPreferences.isSharingWithFleet) {
          onGoOnline()
        }
      }
    }
  }

  /**
   * Re-stores the sharing flag, records the online click in the funnel and tracks service start
   * only for premium fleets.
   */
  private suspend fun onGoOnline() {
    dataStoreRepository.setIsSharingWithFleet(true)
    RealtimeConnectionFunnel.onlineClicked()
    val premiumFleetEnabled = subscriptionRepository.isPremiumFleetEnabled.first()
    if (premiumFleetEnabled) analyticsRepository.track("fleet_service_started_meter")
  }

  fun onActivityCreated(context: Context) {
    checkForAppUpdates(context)
    maybeRequestMessagingConsent(context)
  }

  /**
   * Priority mapping: 0–1 are only tracked as skipped, 2–3 start a flexible update, 4 and above an
   * immediate one; e.g. priority 3 with FLEXIBLE allowed sends StartFlexibleUpdate. If the chosen
   * type is not allowed, nothing is sent or tracked.
   */
  fun onAppUpdateInfo(appUpdateInfo: AppUpdateInfo, requestCode: Int) {
    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
      val updatePriority = appUpdateInfo.updatePriority()
      when {
        updatePriority < 2 -> analyticsRepository.track("app_update_skipped")
        updatePriority in 2..3 -> {
          if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            sendViewEffect(MeterViewEffect.StartFlexibleUpdate(appUpdateInfo, requestCode))
            analyticsRepository.track("app_update_flexible_started")
          }
        }
        else -> {
          if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            sendViewEffect(MeterViewEffect.StartImmediateUpdate(appUpdateInfo, requestCode))
            analyticsRepository.track("app_update_immediate_started")
          }
        }
      }
    }
  }

  fun onAppUpdateCheckFailed() {
    analyticsRepository.track("app_update_check_failed")
  }

  fun onAppUpdateCancelled() {
    analyticsRepository.track("app_update_cancelled")
  }

  /**
   * The try only covers setting up the task; results arrive later through the listeners, which
   * route to onAppUpdateInfo with request code 123 or to onAppUpdateCheckFailed.
   */
  private fun checkForAppUpdates(context: Context) {
    viewModelScope.launch {
      try {
        val appUpdateManager = AppUpdateManagerFactory.create(context)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask
          .addOnSuccessListener { appUpdateInfo -> onAppUpdateInfo(appUpdateInfo, 123) }
          .addOnFailureListener { onAppUpdateCheckFailed() }
      } catch (_: Exception) {}
    }
  }

  /**
   * Consent is requested only when logged in and a first login time is stored that lies at least 1
   * ms in the past; any earlier return skips it.
   */
  private fun maybeRequestMessagingConsent(context: Context) {
    viewModelScope.launch {
      try {
        // Only request consent for logged-in users with a recorded first login time
        val isLoggedIn = supabaseRealtimeRepository.isLoggedIn()
        if (!isLoggedIn) return@launch

        val userPreferences = dataStoreRepository.userPreferencesFlow.first()
        val firstLoginTime = userPreferences.firstLoginTime
        if (firstLoginTime == null) return@launch

        val currentTime = System.currentTimeMillis()
        if (currentTime - firstLoginTime < 1L) return@launch

        // Get consent information and request consent
        val params = ConsentRequestParameters.Builder().setConsentDebugSettings(null).setTagForUnderAgeOfConsent(false).build()

        // The context is cast to Activity; if it is not one, the cast throws inside the try and
        // consent is skipped.
        val consentInformation = UserMessagingPlatform.getConsentInformation(context)
        consentInformation.requestConsentInfoUpdate(
          context as Activity,
          params,
          {
            // Consent info updated successfully
            if (consentInformation.isConsentFormAvailable) {
              loadForm(context, consentInformation)
            }
          },
          { _ ->
            // Consent info update failed - continue silently
          }
        )
      } catch (_: Exception) {
        // Failures are ignored
      }
    }
  }

  /**
   * Tracks the load event on every attempt, including each reload after a dismissal.
   */
  private fun loadForm(context: Context, consentInformation: ConsentInformation) {
    viewModelScope.launch {
      try {
        analyticsRepository.track("consent_form_loaded")

        val loadSuccessListener =
          UserMessagingPlatform.OnConsentFormLoadSuccessListener { consentForm ->
            if (consentInformation.consentStatus == ConsentStatus.REQUIRED) {
              // The form is shown only while status is REQUIRED; after dismissal the form is
              // loaded again, so it keeps being offered until the status changes.
              consentForm.show(context as Activity) { _ ->
                // Form dismissed - check if user gave consent
                if (consentInformation.consentStatus == ConsentStatus.OBTAINED) {
                  analyticsRepository.track("consent_obtained")
                }
                // Load the form again after it is dismissed
                loadForm(context, consentInformation)
              }
            }
          }

        // Load failures are only tracked; no retry is scheduled.
        val loadErrorListener =
          UserMessagingPlatform.OnConsentFormLoadFailureListener { _ ->
            analyticsRepository.track("consent_form_load_error")
          }

        UserMessagingPlatform.loadConsentForm(context, loadSuccessListener, loadErrorListener)
      } catch (_: Exception) {
        // Form loading failed - silently continue
      }
    }
  }
}
