/*
 * Hosts the app's Compose UI and, on creation, starts auth-session observation, sets up remote
 * config, requests user-messaging consent, uploads pending custom fares once and handles
 * notification extras. Notification payloads reach maybeConsumeExtras both at launch and through
 * onNewIntent, and it dispatches on the bundle's "type" string. Trips sync on every resume. After
 * each dismissal the consent form reloads itself, and it is shown again only while consent is
 * still required.
 */
package midanix.ridemeter

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.custom_fare.ManageCustomFareScreen
import midanix.ridemeter.notifications.NotificationUtil
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.sql.SqliteUtils
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navDeepLink
import androidx.navigation.toRoute
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.fullscreen.FullScreenViewModel
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.preferences.DataStoreRepository as PreferencesDataStoreRepository
import midanix.ridemeter.ui.theme.AppTheme
import android.app.Application
import midanix.ridemeter.fare_estimate.TripRequestQrCodeScreen
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.navigation.NavigationSettingsScreen
import midanix.ridemeter.screens.PaywallScreen
import midanix.ridemeter.screens.addfees.AddFeesScreen
import midanix.ridemeter.screens.dispatchhistory.DispatchHistoryScreen
import midanix.ridemeter.screens.dispatchincoming.IncomingDispatchScreen
import midanix.ridemeter.screens.dispatchoutbound.DispatchOutboundScreen
import midanix.ridemeter.screens.dispatchpickingup.PickingUpScreen
import midanix.ridemeter.screens.editcustomfare.EditCustomFareScreen
import midanix.ridemeter.screens.exportcsv.ExportCSVScreen
import midanix.ridemeter.screens.faredetailsdialog.FareDetailsDialog
import midanix.ridemeter.screens.fleetmap.FleetMapScreen
import midanix.ridemeter.screens.fleetnewuserexperience.FleetNewUserExperienceScreen
import midanix.ridemeter.screens.history.HistoryListScreen
import midanix.ridemeter.screens.managefleet.ManageFleetScreen
import midanix.ridemeter.screens.onboarding.OnboardingScreen
import midanix.ridemeter.screens.permissions.PermissionRequestDialog
import midanix.ridemeter.screens.profile.ProfileScreen
import midanix.ridemeter.screens.riding.RidingScreen
import midanix.ridemeter.screens.ridingv2.RidingScreenV2
import midanix.ridemeter.screens.settings.SettingsScreen
import midanix.ridemeter.screens.settings.dialogs.CurrencySelectionDialog
import midanix.ridemeter.screens.signin.SignInScreen
import midanix.ridemeter.screens.startride.StartRideScreen
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen

class ComposeActivity : AppCompatActivity() {

  /**
   * Assigned in onCreate before the consent callbacks that read it can run.
   */
  private lateinit var consentInformation: ConsentInformation
  /**
   * Assigned only inside loadForm's success callback, just before it is shown.
   */
  private lateinit var consentForm: ConsentForm

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // Tied to lifecycleScope, so the observation is cancelled when the activity is destroyed.
    SupabaseRealtimeRepository.instance.startObservingAuthSessions(lifecycleScope)


    setContent {
        App()
    }

    val remoteConfig = Firebase.remoteConfig
    val configSettings = remoteConfigSettings {
      // Within one hour of the last fetch, fetchAndActivate uses cached values and does not fetch
      // again.
      minimumFetchIntervalInSeconds = 3600
    }
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    remoteConfig.setConfigSettingsAsync(configSettings)
    // Until a fetch activates, reads return the XML defaults set above.
    remoteConfig.fetchAndActivate()

    // Create a ConsentRequestParameters object.
    val params = ConsentRequestParameters
      .Builder()
      .setConsentDebugSettings(null) // Set tag for under age of consent. Here false means users are not under age
      .setTagForUnderAgeOfConsent(false)
      .build()

    consentInformation = UserMessagingPlatform.getConsentInformation(this)

    // A form is loaded only if one is available, and an update failure is ignored.
    consentInformation.requestConsentInfoUpdate(this, params, {
      if (consentInformation.isConsentFormAvailable) {
        loadForm()
      }
    }, {})

    // take(1) reads just the first preferences emission, so this check runs once per onCreate.
    // Example: the fares are uploaded but the minimum fare is not, and the user is logged in.
    // Every custom fare then gets minimumFareEnabled from minimumFareKey before all fares are
    // uploaded.
    PreferencesDataStoreRepository.getInstance(application).userPreferencesFlow.take(1).onEach { prefs ->
      // Upload custom fares if they or the minimum fare setting were not uploaded yet.
      val uploadedMinFareReal = prefs.hasUploadedMinFare
      val supabaseRealtimeRepository = SupabaseRealtimeRepository.instance
      if ((!prefs.hasUploadedFares || !uploadedMinFareReal) && supabaseRealtimeRepository.isLoggedIn()) {
        // SQLite reads and the upload run off the main thread, and failures go to ApiService's
        // handler.
        withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
          val allCustomFares = SqliteUtils.instance.allCustomFares
          if (!uploadedMinFareReal) {
            allCustomFares.forEach {
              it.minimumFareEnabled = prefs.minimumFareKey ?: false
            }
          }
          FareRepository.getInstance(application).uploadFares(allCustomFares)
        }
      }
    }.launchIn(lifecycleScope + ApiService.coroutineExceptionHandler)

    // Sometimes when we start the app, we start with extras; a recreated activity has had them
    if (savedInstanceState == null) intent.extras.let { maybeConsumeExtras(it) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A null bundle is skipped here, and maybeConsumeExtras also returns early on null.
    intent.extras?.let { maybeConsumeExtras(it) }
  }

  override fun onResume() {
    super.onResume()
    // Runs each time the activity returns to the foreground, not only at launch.
    ProfileRepository.getInstance(application).syncTrips(this)
  }

  private fun maybeConsumeExtras(bundle: Bundle?) {
    if (bundle == null) return
    // A missing "type" becomes an empty string. When from yields null, nothing happens.
    when (NotificationUtil.NotificationType.from(bundle.getString("type").orEmpty())) {
      NotificationUtil.NotificationType.DISPATCH_UPDATE -> {
        // checkNotNull throws inside this coroutine if any required id is absent.
        lifecycleScope.launch(Dispatchers.IO) {
          NotificationUtil.processIncomingDispatchNotification(
            bundle.getString("dispatch_id").let(::checkNotNull),
            bundle.getString("dispatcher_user_id").let(::checkNotNull),
            bundle.getString("target_user_id").let(::checkNotNull),
          )
        }
      }

      NotificationUtil.NotificationType.TRIP_ESTIMATE_WITH_DESTINATION -> {
        lifecycleScope.launch(Dispatchers.IO) {
          NotificationUtil.processTripEstimateWithDestinationNotification(
            bundle.getString("trip_id").let(::checkNotNull),
            bundle.getString("destination").let(::checkNotNull)
          )
        }
      }

      NotificationUtil.NotificationType.TRIP_UPDATE -> {
        // Runs on lifecycleScope's IO dispatcher; a missing "trip" throws inside the coroutine.
        lifecycleScope.launch(Dispatchers.IO) {
          NotificationUtil.processTripUpdate(bundle.getString("trip").let(::checkNotNull))
        }
      }

      NotificationUtil.NotificationType.FORCE_ONLINE, null -> {}
    }
  }

  private fun loadForm() {
    // Logged on every load, including reloads after a dismissal.
    FirebaseAnalytics.getInstance(this).logEvent("consent_form_loaded", null)
    // Loads a consent form.
    UserMessagingPlatform.loadConsentForm(this,
      { consentForm ->
        this.consentForm = consentForm
        // Once the status is no longer REQUIRED, a reload still loads a form but does not show it,
        // which ends the show/reload cycle.
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
          this.consentForm.show(this@ComposeActivity) {
            // Handle dismissal by reloading form.
            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED)
              FirebaseAnalytics.getInstance(this@ComposeActivity).logEvent("consent_obtained", null)

            loadForm()
          }
        }
      }, {
        // A load failure is only logged, and no retry follows.
        FirebaseAnalytics.getInstance(this@ComposeActivity).logEvent("consent_form_load_error", null)
      }
    )
  }

}

/*
 * Builds the app's Compose navigation shell. App watches the auth status and shows either a
 * signed-out graph (onboarding or sign-in) or MyApp. MyApp hosts a Scaffold whose root NavHost
 * holds four tab destinations plus a full-screen destination. Each tab and the full-screen
 * destination run their own nested NavHost with a private controller, and rootNavController is
 * passed down so screens can leave their tab. One FullScreenViewModel holds the destination the
 * full-screen graph starts at; the incoming-dispatch watcher and fleet view effects set it, then
 * navigate the root controller to FullScreenRoute. Debug builds send screen views through
 * LogScreenView, other builds through TrackScreenView.
 */

/**
 * Root composable that applies the collected night mode and picks a navigation graph from the auth
 * status. Only SessionStatus.NotAuthenticated shows the signed-out graph; every other status falls
 * through to MyApp. A change of status swaps the whole subtree, so the signed-out graph and its
 * controller are dropped when the user signs in.
 */
@Composable
fun App(model: AppViewModel = viewModel()) {
    val nightMode by model.nightModeFlow.collectAsState()
    val signInStatus by model.authStatus.collectAsState()
    // Keyed on nightMode, so AppCompatDelegate is called only when the collected value changes. A
    // null value leaves the current mode as it is.
    LaunchedEffect(nightMode) {
        nightMode?.let { AppCompatDelegate.setDefaultNightMode(if (it) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO) }
    }
    AppTheme {
        when (signInStatus) {
            is SessionStatus.NotAuthenticated -> {
                // runBlocking waits for the suspend DataStore read to finish before composition
                // continues, so the start destination is already known when NavHost is built. The
                // read runs again whenever this branch recomposes.
                val hasSeenWelcomeValueProps = runBlocking {
                    DataStoreRepository.instance.hasSeenWelcomeValueProps()
                }
                // Onboarding needs both conditions. For example, a remote flag of true with
                // hasSeenWelcomeValueProps false gives OnboardingScreenRoute. Flag false, or a
                // user who has already seen the value props, gives SignInScreenRoute(false).
                val startDestination = if (
                    FirebaseRemoteConfig.getInstance().getBoolean("should_show_onboarding") &&
                    !hasSeenWelcomeValueProps
                ) {
                    OnboardingScreenRoute()
                } else {
                    SignInScreenRoute(false)
                }
                // Remembered inside the NotAuthenticated branch, so the controller and its back
                // stack are discarded once the status changes and a later sign-out starts from a
                // fresh controller.
                val navController = rememberNavController()
                // imePadding pads the box by the on-screen keyboard's height, so the sign-in and
                // onboarding content is pushed up rather than drawn under it.
                Box(modifier = Modifier.imePadding()) {
                    NavHost(navController = navController, startDestination = startDestination) {
                        composable<SignInScreenRoute> {
                            SignInScreen(navController = navController, modifier = Modifier
                                    .safeDrawingPadding()
                                    .fillMaxSize())
                        }
                        // Onboarding receives the signed-out controller, so it can move on to
                        // SignInScreenRoute inside this same graph.
                        composable<OnboardingScreenRoute> { OnboardingScreen(navController) }
                    }
                }
            }

            else -> {
                // The root controller is remembered in the else branch. Re-entering this branch
                // after a sign-out and sign-in therefore starts MyApp with a new, empty back
                // stack.
                MyApp(rootNavController = rememberNavController())
            }
        }
    }
}

/**
 * The list order is the order of items in the bottom bar, because BottomNavBar iterates it. Only
 * these four destinations can show as selected.
 */
val tabItems = listOf(Tab.StartRide, Tab.History, Tab.Fleet, Tab.Support)

/**
 * Main signed-in shell. It lays out the tab NavHost and bottom bar, shows the outbound dispatch
 * popup, and, once the root controller has reported a destination, starts watching incoming
 * dispatches and fleet view effects. Both of these watchers can move the root controller to
 * FullScreenRoute.
 */
@Composable
fun MyApp(rootNavController: NavHostController) {
    Log.d("ComposeActivity", "MyApp: starting")
    // The tab graph and the root graph use a single controller. A tab switch, FullScreenRoute, and
    // fleet-effect navigation all push onto the same back stack, and BottomNavBar reads its
    // selection from it.
    val tabsNavController = rootNavController
    val fleetRepository = FleetRepository.getInstance(LocalContext.current.applicationContext as Application)
    // Reading .value inside composition makes MyApp recompose on every emission of
    // outboundDispatch. A non-null value keeps the dispatch popup below on screen.
    val outboundDispatch = fleetRepository.outboundDispatch.collectAsState().value
    // False while FullScreenRoute is current. The Scaffold then drops the bar and the NavHost also
    // drops its bottom padding.
    val showBottomBar = shouldShowBottomBar(rootNavController)
    // Gates the dispatch watcher and HandleFleetViewEffects. It starts false and is set true by
    // the destination listener below. Nothing in this function sets it back, so once true both
    // watchers stay in composition for the life of MyApp.
    var shouldDispatchNavigate by remember {
        mutableStateOf(false)
    }


    // Obtained outside any NavHost, so it is not scoped to a back stack entry. The same instance
    // is handed to FullScreenNavHost, the dispatch watcher and HandleFleetViewEffects, which is
    // how they agree on the full-screen start destination.
    val fullScreenViewModel: FullScreenViewModel = viewModel()
    val context = LocalContext.current

    Scaffold(
        bottomBar = { if (showBottomBar) BottomNavBar(navController = tabsNavController) }

    ) { innerPadding ->
        NavHost(
            navController = tabsNavController,
            startDestination = Tab.StartRide,
            modifier = Modifier.padding(bottom = if (showBottomBar) innerPadding.calculateBottomPadding() else 0.dp)
        ) {
            // Each tab destination hosts its own nested NavHost with its own controller. Screens
            // pushed inside a tab stay on that tab's inner back stack, and BottomNavBar's
            // saveState/restoreState keeps them when the user switches tabs.
            composable<Tab.StartRide> {
                StartRideNavHost(rootNavController)
            }

            composable<Tab.History> {
                HistoryNavHost(rootNavController)
            }

            composable<Tab.Fleet> {
                FleetNavHost(rootNavController)
            }

            // SupportNavHost is the only tab host that is not given the root controller, so its
            // screens can only navigate within the support graph.
            composable<Tab.Support> {
                SupportNavHost()
            }

            // FullScreenRoute is a root destination outside tabItems. No bar item is selected
            // while it is current, and shouldShowBottomBar hides the bar.
            composable<FullScreenRoute> {
                FullScreenNavHost(rootNavController = rootNavController, viewModel = fullScreenViewModel)
            }

        }
    }

    // onDismissRequest is empty, so a tap outside or a back press does not close the popup. It
    // goes away only when outboundDispatch returns to null. focusable = true makes the popup take
    // key and back events while shown.
    if (outboundDispatch != null) {
        Popup(
            alignment = Alignment.BottomCenter,
            onDismissRequest = {},
            properties = PopupProperties(
                focusable = true
            )
        ) {
            // The outbound dispatch screen gets the root controller, so actions taken in the popup
            // can move the whole app, not just one tab.
            DispatchOutboundScreen(dispatch = outboundDispatch.dispatch, navController = rootNavController)
        }
    }

    // Remembered so the same listener object is reused across recompositions. Any destination
    // change sets the flag, and NavController also calls a newly added listener at once when its
    // back stack already has an entry.
    val listener = remember {
        NavController.OnDestinationChangedListener { _, _, _ ->
            shouldDispatchNavigate = true
        }
    }
    DisposableEffect(rootNavController, listener) {
        rootNavController.addOnDestinationChangedListener(listener)
        onDispose { rootNavController.removeOnDestinationChangedListener(listener) }
    }
    // Everything in this block is composed only after the first destination callback. This means
    // the root graph is set before the watchers can call navigate on it.
    if (shouldDispatchNavigate) {

        // map takes the stored userId, filterNotNull waits until one exists, and flatMapLatest
        // cancels the previous dispatch query whenever the id changes. The initial empty list
        // makes the effect below a no-op until the first real result arrives.
        val dispatchListResult by DataStoreRepository.instance.userPreferencesFlow
            .map { userPreferences -> userPreferences.currentUserProfileId }
            .filterNotNull()
            .flatMapLatest { userId ->
                DispatchRepository.getInstance(context.applicationContext as Application).getIncomingUnseenDispatches(userId)
            }.collectAsState(initial = emptyList())
        // Composed inside the gate, so fleet view effects are collected only after the root graph
        // has a destination to navigate from.
        HandleFleetViewEffects(
            fullScreenViewModel = fullScreenViewModel,
            fleetRepository = fleetRepository,
            rootNavController = rootNavController,
        )
        // Keyed on the list, so the effect restarts on each new list emitted by the query, not on
        // plain recompositions of MyApp.
        LaunchedEffect(dispatchListResult) {
            // The dispatch with the largest expiration_time_stamp_ms wins. Given dispatches
            // expiring at 1000 and 5000 ms, the one at 5000 is used. An empty list gives null and
            // nothing happens.
            val latestDispatch = dispatchListResult.maxByOrNull { it.expiration_time_stamp_ms }
            if (latestDispatch != null) {
                when (latestDispatch.dispatch_status) {
                    // For a pickup in progress, the start destination is set before navigating so
                    // the full-screen graph opens on the picking-up screen. The == false test
                    // navigates only when a current destination exists and is not FullScreenRoute;
                    // a null current destination makes the left side null, so navigation is
                    // skipped too.
                    DispatchStatus.PICKING_UP -> {
                        fullScreenViewModel.setStartDestination(PickingUpScreenRoute(latestDispatch.id))
                        if (rootNavController.currentDestination?.hasRoute<FullScreenRoute>() == false) {
                            rootNavController.navigate(FullScreenRoute)
                        }
                    }
                    // A pending or accepted dispatch opens the incoming-dispatch screen through
                    // the same set-then-navigate order used for PICKING_UP. Any other status
                    // leaves navigation untouched.
                    DispatchStatus.DISPATCHING, DispatchStatus.ACCEPTED_DISPATCH -> {
                        if (latestDispatch.dispatch_status == DispatchStatus.DISPATCHING) {
                            // Logged only for DISPATCHING. Because the effect reruns on each new
                            // list, the event fires again whenever a fresh list still has a
                            // DISPATCHING dispatch as its latest.
                            FirebaseAnalytics.getInstance(context).logEvent("dispatch_shown_in_app", null)
                        }
                        fullScreenViewModel.setStartDestination(IncomingDispatchScreenRoute(latestDispatch.id))
                        if (rootNavController.currentDestination?.hasRoute<FullScreenRoute>() == false) {
                            rootNavController.navigate(FullScreenRoute) {
                                // popUpTo the root start destination (non-inclusive) clears
                                // everything above Tab.StartRide before FullScreenRoute is pushed.
                                // launchSingleTop stops a second FullScreenRoute from stacking if
                                // one is already on top.
                                popUpTo(rootNavController.graph.startDestinationId)
                                launchSingleTop = true
                            }

                        }
                    }

                    else -> {
                        // Ignore other statuses.
                    }
                }
            }
        }
    }
}

/**
 * Returns true only when there is a current entry and it is not FullScreenRoute. With an empty
 * back stack the entry is null, null == false is false, and the bar stays hidden until the graph
 * has a destination.
 */
@Composable
fun shouldShowBottomBar(navController: NavController): Boolean {
    val currentBackStackEntryAsState by navController.currentBackStackEntryAsState()
    return currentBackStackEntryAsState?.destination?.hasRoute<FullScreenRoute>() == false
}

/**
 * Nested graph for the Start Ride tab. Most screens push onto its inner controller. Starting a
 * ride and the StartRideScreen itself use the root controller, so they can switch the app into
 * full-screen mode.
 */
@Composable
fun StartRideNavHost(rootNavController: NavHostController) {
    val context = LocalContext.current
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = Screen.StartRide) {
        composable<Screen.StartRide> {
            // Every destination in these graphs repeats this pattern. Debug builds log the screen
            // view directly through LogScreenView; other builds go through TrackScreenView with
            // this file's name as the screen class.
            val screenName = AnalyticsEvents.Screens.MAP
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // The screen navigates this tab's controller, whose graph holds the ride and the
            // screens that follow it.
            StartRideScreen(navController = navController)
        }
        // typeMap gives the NavType converters for route properties that are not plain primitives.
        // Without it, navigating to or decoding this route would fail for those properties.
        composable<RidingFragmentRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.RIDING
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // The ride's follow-up screens are pushed onto this tab's inner controller.
            RidingScreen(navController, viewModel(), it.toRoute<RidingFragmentRoute>().dispatch, it.toRoute<RidingFragmentRoute>().location)
        }
        // This route uses its own type map rather than the shared typeMap, so its argument types
        // must be registered there.
        composable<TripEstimateSearchScreenRoute>(typeMap = tripEstimateSearchScreenRouteTypeMap) {
            val screenName = AnalyticsEvents.Screens.TRIP_REQUEST_ADDRESS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            RidingScreenV2(navController, RidingMode.ESTIMATE)

        }
        composable<TripRequestQrCodeRoute>{
            val screenName = AnalyticsEvents.Screens.TRIP_REQUEST_QR
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // The QR code encodes the link carried by the route.
            TripRequestQrCodeScreen(qrCodeUrl = it.toRoute<TripRequestQrCodeRoute>().qrCodeUrl)
        }
        // The route is registered with the same typeMap as the other routes; the estimate opens on
        // the riding screen in estimate mode.
        composable<TripEstimateFragmentRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripEstimateFragmentRoute: TripEstimateFragmentRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            RidingScreenV2(navController, RidingMode.ESTIMATE)
        }
        composable<AddFeesToFareScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val addFeesToFareScreenRoute: AddFeesToFareScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // The route's trip id picks the trip whose fees are edited.
            AddFeesScreen(addFeesToFareScreenRoute.tripId, null, { navController.popBackStack() }, navController)
        }
        composable<FareDetailsFragmentRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.FARE_DETAILS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            FareDetailsDialog(navController, it.toRoute<FareDetailsFragmentRoute>().fare, onDismiss = { navController.popBackStack() })
        }
        composable<AddFeeLineItemScreenRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(null, null, { navController.popBackStack() }, navController)

        }
        composable<SetUpMeterScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SET_UP_METER
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PermissionRequestDialog(navController)
        }
        // This trip-options screen is logged under the UNASSIGNED screen name.
        composable<TripOptionsScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripOptionsScreenRoute: TripOptionsScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.UNASSIGNED
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripOptionsScreen(navController, tripOptionsScreenRoute.trip, onBack = { navController.popBackStack() })
        }
        composable<SignInScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SignInScreen(navController = navController, modifier = Modifier
                    .safeDrawingPadding()
                    .fillMaxSize())
        }
        composable<NavigationSettingsScreenRoute> {
            val screenName = AnalyticsEvents.Screens.NAVIGATION_SETTINGS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            NavigationSettingsScreen(PreferencesDataStoreRepository.getInstance(context.applicationContext as Application))
        }
        // This route and EditCustomFareFragmentRouteWithFleetId below render the same
        // EditCustomFareScreen; only the route type used to reach it differs.
        composable<EditCustomFareScreenRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.SET_CUSTOM_FARE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            EditCustomFareScreen(it.toRoute<EditCustomFareScreenRoute>().fare, navController)
        }
        composable<EditCustomFareFragmentRouteWithFleetId>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.SET_CUSTOM_FARE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            EditCustomFareScreen(it.toRoute<EditCustomFareScreenRoute>().fare, navController)

        }

        composable<ManageFeesScreenRoute> { navBackStackEntry ->
            val manageFeesScreenRoute: ManageFeesScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.MANAGE_FEES
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(null, null, { navController.popBackStack() }, navController)
        }

        // The only Start Ride destination that logs no screen view.
        composable<ManageCustomFaresScreenRoute> {
            ManageCustomFareScreen(it.toRoute<ManageCustomFaresScreenRoute>().areFleetFares, navController)
        }

        composable<ManageSubscriptionScreenRoute>{ navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PaywallScreen(navController)
        }

        // typeMapForNav, not typeMap, decodes PickingUpScreenRoute, and the same map is used
        // wherever this route is registered. The dispatch id is read from the decoded route.
        composable<PickingUpScreenRoute>(typeMap = typeMapForNav) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PickingUpScreen(navController, navBackStackEntry.toRoute<PickingUpScreenRoute>().dispatchId)
        }



    }
}

/**
 * Nested graph for the History tab. It receives the root controller, but every destination here
 * pushes onto its own inner controller.
 */
@Composable
fun HistoryNavHost(rootNavController: NavHostController) {
    val context = LocalContext.current
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = Screen.History) {
        composable<Screen.History> {
            HistoryListScreen(navController)
        }
        composable<ManageSubscriptionScreenRoute> {
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
            LogScreenView(context = context, screenName = screenName)
        } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PaywallScreen(navController)
        }
        composable<ExportCsvFragmentRoute> {
            ExportCSVScreen(navController)
        }
        composable<TripOptionsScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripOptionsScreenRoute: TripOptionsScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.UNASSIGNED
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripOptionsScreen(navController, tripOptionsScreenRoute.trip, onBack = { navController.popBackStack() })
        }
        composable<SignInScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SignInScreen(navController = navController, modifier = Modifier
                    .safeDrawingPadding()
                    .fillMaxSize())
        }
        composable<AddFeesToFareScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val addFeesToFareScreenRoute: AddFeesToFareScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(addFeesToFareScreenRoute.tripId, null, { navController.popBackStack() }, navController)
        }
        composable<ManageFeesScreenRoute> {
            val screenName = AnalyticsEvents.Screens.MANAGE_FEES
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(null, null, { navController.popBackStack() }, navController)
        }

        composable<AddFeeLineItemScreenRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(null, null, { navController.popBackStack() }, navController)
        }

        // Profile logs no screen view here.
        composable<ProfileScreenRoute> {
            ProfileScreen(navController)
        }
    }
}

/**
 * Nested graph for the Fleet tab. Fleet management is the start screen. Dispatch history shares
 * the view model scoped to that start entry, and CSV export is sent to the root controller.
 */
@Composable
fun FleetNavHost(rootNavController: NavHostController) {
    val navController = rememberNavController()
    val context = LocalContext.current

    NavHost(navController = navController, startDestination = Screen.FleetManagement) {
        // The {joinCode} placeholder in the pattern becomes the joinCode argument. action limits
        // matches to ACTION_VIEW intents.
        composable<Screen.FleetManagement>(deepLinks = listOf(navDeepLink {
            uriPattern = "https://www.fleet-links.example/app/join_fleet?join_code={joinCode}"
            action = Intent.ACTION_VIEW
        })
        ) { backstackEntry ->
            val screenName = AnalyticsEvents.Screens.FLEET_SCREEN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            FleetNewUserExperienceScreen(navController)
        }
        composable<ManageSubscriptionScreenRoute>{
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PaywallScreen(navController)
        }
        composable<FleetMapScreenRoute> {
                navBackStackEntry ->
            FleetMapScreen(
                navController)
        }
        // CSV export and back navigation go through the root controller the screen receives.
        composable<DispatchHistoryScreenRoute>{ navBackStackEntry ->
            DispatchHistoryScreen(rootNavController, navController)
        }

        composable<SignInScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // This sign-in copy has no safeDrawingPadding, unlike the Start Ride and History
            // copies.
            SignInScreen(navController = navController, modifier = Modifier
                    .fillMaxSize())
        }
        composable<ManageFleetScreenRoute> {
            val screenName = AnalyticsEvents.Screens.FLEET_SCREEN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            ManageFleetScreen(navController)
        }

        composable<PickingUpScreenRoute>(typeMap = typeMapForNav) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PickingUpScreen(navController, navBackStackEntry.toRoute<PickingUpScreenRoute>().dispatchId)
        }

        composable<SetUpMeterScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SET_UP_METER
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PermissionRequestDialog(navController)
        }
    }
}

/**
 * Nested graph for the Support tab, holding settings-style screens reached from SupportScreen
 * through this graph's own controller.
 */
@Composable
fun SupportNavHost() {
    val navController = rememberNavController()
    val context = LocalContext.current
    NavHost(navController = navController, startDestination = Screen.Support) {
        composable<Screen.Support> {
            SettingsScreen(navController)

        }
        composable<ManageSubscriptionScreenRoute>{
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PaywallScreen(navController)
        }

        composable<ProfileScreenRoute> {
            ProfileScreen(navController)
        }

        // The language picker logs no screen view.
        composable<ApplicationLanguagePickerScreenRoute> {
            ApplicationLanguagePickerScreen(navController)
        }

        composable<SignInScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SignInScreen(navController = navController, modifier = Modifier
                    .fillMaxSize())
        }

        composable<SelectCurrencyFragmentRoute> {
            CurrencySelectionDialog(onDismiss = { navController.popBackStack() })
        }

        composable<NavigationSettingsScreenRoute> {
            val screenName = AnalyticsEvents.Screens.NAVIGATION_SETTINGS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            NavigationSettingsScreen(PreferencesDataStoreRepository.getInstance(context.applicationContext as Application))
        }

    }
}

/**
 * Graph shown under FullScreenRoute, covering rides, dispatch handling and trip estimates without
 * the bottom bar. Its start screen comes from the shared FullScreenViewModel, which MyApp's
 * dispatch watcher and HandleFleetViewEffects set before or after navigating here. Back from its
 * first screen returns to the root back stack.
 */
@Composable
fun FullScreenNavHost(rootNavController: NavHostController, viewModel: FullScreenViewModel) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val startDestination by viewModel.startDestination.collectAsState()
    // Whatever destination the shared view model holds when this composes becomes the graph's
    // start. Null falls back to SetUpMeterScreenRoute, so a plain navigate to FullScreenRoute
    // opens meter setup.
    NavHost(navController = navController, startDestination = startDestination ?: SetUpMeterScreenRoute) {
        composable<RidingFragmentRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.RIDING
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // As in the Start Ride copy, but everything is pushed onto the full-screen controller,
            // so the bottom bar stays hidden throughout the ride.
            RidingScreen(navController, viewModel(), it.toRoute<RidingFragmentRoute>().dispatch, it.toRoute<RidingFragmentRoute>().location)
        }
        composable<SignInScreenRoute> {

            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SignInScreen(navController = navController, modifier = Modifier
                    .fillMaxSize())
        }

        composable<PickingUpScreenRoute>(typeMap = typeMapForNav) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PickingUpScreen(navController, navBackStackEntry.toRoute<PickingUpScreenRoute>().dispatchId)
        }
        composable<TripOptionsScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripOptionsScreenRoute: TripOptionsScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.UNASSIGNED
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripOptionsScreen(navController, tripOptionsScreenRoute.trip, onBack = { navController.popBackStack() })
        }
        composable<NavigationSettingsScreenRoute> {
            val screenName = AnalyticsEvents.Screens.NAVIGATION_SETTINGS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            NavigationSettingsScreen(PreferencesDataStoreRepository.getInstance(context.applicationContext as Application))
        }
        // Also the fallback start destination of this graph, so popping from it with nothing below
        // leaves this nested back stack empty.
        composable<SetUpMeterScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SET_UP_METER
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PermissionRequestDialog(navController)
        }

        composable<AddFeesToFareScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val addFeesToFareScreenRoute: AddFeesToFareScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(addFeesToFareScreenRoute.tripId, null, { navController.popBackStack() }, navController)
        }

        composable<ManageFeesScreenRoute> { navBackStackEntry ->
            val manageFeesScreenRoute: ManageFeesScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.MANAGE_FEES
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(null, null, { navController.popBackStack() }, navController)
        }

        composable<ManageSubscriptionScreenRoute>{ navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            PaywallScreen(navController)
        }

        composable<AddFeeLineItemScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeesScreen(null, null, { navController.popBackStack() }, navController)
        }

        composable<TripEstimateFragmentRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripEstimateFragmentRoute: TripEstimateFragmentRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // Estimates opened in full-screen mode use the riding screen's estimate mode, as in
            // the Start Ride tab.
            RidingScreenV2(navController, RidingMode.ESTIMATE)
        }

        composable<ProfileScreenRoute> {
            ProfileScreen(navController)
        }

        // The incoming-dispatch screen is decoded with typeMapForNav, like PickingUpScreenRoute,
        // since both carry a dispatch id.
        composable<IncomingDispatchScreenRoute>(typeMap = typeMapForNav) {
            val screenName = AnalyticsEvents.Screens.DISPATCH_IN_APP
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            IncomingDispatchScreen(navController, it.toRoute<IncomingDispatchScreenRoute>().incomingDispatchId, onClose = { rootNavController.popBackStack() })
        }
    }
}

/**
 * Hands one-shot fleet view effects to FleetViewEffectHandler (toasts and root-level navigation).
 * It is composed only inside MyApp's dispatch gate, after the root graph exists. A trip estimate
 * effect also resets the full-screen start destination on the shared FullScreenViewModel.
 */
@Composable
fun HandleFleetViewEffects(
    fullScreenViewModel: FullScreenViewModel,
    fleetRepository: FleetRepository,
    rootNavController: NavHostController,
) {
    val context = LocalContext.current
    // Keyed on Unit, so collection starts once and runs until this composable leaves composition.
    // The context, controller and view model captured at first composition are the ones used for
    // every later effect.
    LaunchedEffect(Unit) {
        fleetRepository.viewEffects.onEach(FleetViewEffectHandler(context, fullScreenViewModel, rootNavController)::handle).collect()
    }
}



/**
 * Bottom navigation for the four tabItems, driven by the root controller's current entry.
 * Selection follows the back stack rather than local state, so navigation from code also updates
 * the highlighted item.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun BottomNavBar(navController: NavHostController) {
    NavigationBar(
        modifier = Modifier
            .imePadding()
    ) {
        val navBackStackEntry by navController.currentBackStackEntryAsState()

        tabItems.forEach { tabItem ->
            val selected = navBackStackEntry?.destination?.hasRoute(tabItem::class) == true
            NavigationBarItem(
                selected = selected,
                onClick = {
                    navController.navigate(tabItem) {
                        // Pops to the graph's start and saves the popped tab's state. With the
                        // next two flags, switching tabs keeps one entry per tab and brings back
                        // each tab's nested screens.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        // Prevents a second copy of a tab when its item is tapped while already
                        // selected.
                        launchSingleTop = true
                        // Restores the state saved by popUpTo for the target tab, so its nested
                        // NavHost comes back on the screen the user left.
                        restoreState = true
                    }
                },
                label = {
                    Text(
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        text = stringResource(tabItem.resourceId))
                },
                icon = {
                    Icon(tabItem.icon(), contentDescription = stringResource(id = tabItem.resourceId))
                },
            )
        }
    }
}

/**
 * Debug-build screen view logger. LaunchedEffect keyed on screenName sends one event when the
 * destination enters composition and again only if the name changes, not on every recomposition.
 * The event carries the name and a fixed screen class.
 */
@Composable
internal fun LogScreenView(context: Context, screenName: String) {
    LaunchedEffect(screenName) {
        Log.d("composeactivity", "logScreenView: $screenName")
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ComposeActivity")
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
