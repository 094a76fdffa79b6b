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
import androidx.activity.EdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.custom_fare.FareRepository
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
import midanix.ridemeter.dispatch.DispatchScreen
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.fullscreen.FullScreenViewModel
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.navigation.Screen
import midanix.ridemeter.navigation.Tab
import midanix.ridemeter.navigation.tripEstimateSearchScreenRouteTypeMap
import midanix.ridemeter.navigation.typeMap
import midanix.ridemeter.navigation.typeMapForNav
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.ui.theme.AppTheme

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
    EdgeToEdge.enable(this)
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
    DataStoreRepository.instance.userPreferencesFlow.take(1).onEach { prefs ->
      // Upload custom fares if they or the minimum fare setting were not uploaded yet.
      val uploadedMinFareReal = prefs.hasUploadedMinFare
      val supabaseRealtimeRepository = SupabaseRealtimeRepository.instance
      if ((!prefs.hasUploadedFares || !uploadedMinFareReal) && supabaseRealtimeRepository.isLoggedIn()) {
        // SQLite reads and the upload run off the main thread, and failures go to ApiService's
        // handler.
        withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
          val allCustomFares = SqliteUtils.instance.getAllCustomFares()
          if (!uploadedMinFareReal) {
            allCustomFares.forEach {
              it.minimumFareEnabled = prefs.minimumFareKey
            }
          }
          FareRepository.instance.uploadFares(allCustomFares)
        }
      }
    }.launchIn(lifecycleScope)

    // Sometimes when we start the app, we start with extras
    intent.extras.let { maybeConsumeExtras(it) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A null bundle is skipped here, and maybeConsumeExtras also returns early on null.
    intent.extras?.let { maybeConsumeExtras(it) }
  }

  override fun onResume() {
    super.onResume()
    // Runs each time the activity returns to the foreground, not only at launch.
    ProfileRepository.instance.syncTrips()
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
        // Runs on the calling thread and passes the "trip" string even when it is null.
        bundle.getString("trip").let(NotificationUtil::processTripUpdate)
      }

      null -> {}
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
        nightMode?.let { AppCompatDelegate.setDefaultNightMode(it) }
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
                    OnboardingScreenRoute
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
                            SignInOrContinueWithoutLoggingInScreen(
                                modifier = Modifier
                                    .safeDrawingPadding()
                                    .fillMaxSize(),
                                // A changed auth status switches this graph to the main app.
                                onSignedIn = {},
                                screenViewModel = viewModel(),
                                navController = navController,
                            )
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
    val fleetRepository = FleetRepository.instance
    // Reading .value inside composition makes MyApp recompose on every emission of
    // outboundDispatch. A non-null value keeps the DispatchScreen popup below on screen.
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
            // DispatchScreen gets the root controller, so actions taken in the popup can move the
            // whole app, not just one tab.
            DispatchScreen(
                rootNavController,
                outboundDispatch
            )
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
    rootNavController.addOnDestinationChangedListener(listener)
    // Everything in this block is composed only after the first destination callback. This means
    // the root graph is set before the watchers can call navigate on it.
    if (shouldDispatchNavigate) {

        // map takes the stored userId, filterNotNull waits until one exists, and flatMapLatest
        // cancels the previous dispatch query whenever the id changes. The initial empty list
        // makes the effect below a no-op until the first real result arrives.
        val dispatchListResult by DataStoreRepository.instance.userPreferencesFlow
            .map { userPreferences -> userPreferences.userId }
            .filterNotNull()
            .flatMapLatest { userId ->
                DispatchRepository.instance.getIncomingUnseenDispatches(userId)
            }.collectAsState(initial = emptyList())
        // Composed inside the gate, so fleet view effects are collected only after the root graph
        // has a destination to navigate from.
        HandleFleetViewEffects(
            fullScreenViewModel = fullScreenViewModel,
            fleetRepository = FleetRepository.instance,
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
            // onRideStarted navigates the root controller, not the tab's, so the ride continues in
            // FullScreenNavHost with the bottom bar hidden.
            StartRideScreen(
                modifier = Modifier                .fillMaxSize(), navController = rootNavController,
                onRideStarted = {
                    rootNavController.navigate(FullScreenRoute)
                },
                topRightButtons = {
                    IconButton(onClick = {
                        navController.navigate(route = SignInScreenRoute(true))
                    }) {
                        // Collected inside the button content, so only the icon recomposes when
                        // the account changes. A null account shows the log-in icon and any
                        // account shows the person icon; both open SignInScreenRoute(true) in this
                        // tab.
                        val account by UserStateWrapper.instance.account.collectAsState()
                        if (account == null) {
                            Icon(imageVector = Icons.Default.Login, contentDescription = "Log in")
                        } else {
                            Icon(imageVector = Icons.Default.Person, contentDescription = "Person")
                        }
                    }
                }
            )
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
            // Disconnecting the meter pops back to the previous screen of this tab. Fees, fare
            // details, trip estimates and subscriptions are all pushed onto the same inner
            // controller.
            RidingScreen(modifier = Modifier.safeDrawingPadding(),
                onMeterDisconnected = {
                    navController.popBackStack()
                },
                pickDestination = { currentLocation, initialPickup ->
                    navController.navigate(TripEstimateSearchScreenRoute(initialPickup = initialPickup, currentLocation = currentLocation))
                },
                onNavigateToManageFees = {
                    navController.navigate(ManageFeesScreenRoute(it, fleetId = null))
                },
                onNavigateToFareDetails = {
                    navController.navigate(FareDetailsFragmentRoute(it))
                },
                onNavigateToTripEstimate = {
                    navController.navigate(route = TripEstimateFragmentRoute(
                        tripEstimate = it
                    ))
                },
                onNavigateUp = {
                    navController.popBackStack()
                }, onNavigateToSubscriptions = {
                    navController.navigate(ManageSubscriptionScreenRoute(
                        telemetryScreen = it.telemetryValue
                    ))
                }
            )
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
            TripEstimateScreen(
                topRightButtons = {
                },
                onNavigateUp = {
                    navController.popBackStack()
                },
                onNavigateToQrCode = {
                    navController.navigate(TripRequestQrCodeRoute)
                },
                onNavigateToReceipt = { tripEstimate ->
                    navController.navigate(TripEstimateFragmentRoute(tripEstimate = tripEstimate))
                }
            )

        }
        composable<TripRequestQrCodeRoute>{
            val screenName = AnalyticsEvents.Screens.TRIP_REQUEST_QR
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // The rational slot shows an explanation card whose button pops this entry, returning
            // the user to the address search. The trailing content shows QrCodeRequestWrapper,
            // which pops back through the same controller when it finishes. onGranted and onDenied
            // are no-ops here.
            PerceivePermission(PERMISSION_CAMERA, onGranted = {}, onDenied = {

            },
                rational = {
                    Card(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(R.string.camera_permission_is_needed_to_scan_qr_codes),
                                style = MaterialTheme.typography.bodyLarge,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(bottom = 16.dp)
                            )
                            // Popping instead of navigating forward means the user lands back on
                            // the screen they came from, where an address can be typed.
                            Button(
                                onClick = { navController.popBackStack() },
                                shape = RoundedCornerShape(30.dp),
                            ) {
                                Text(text = stringResource(R.string.enter_an_address_manually))
                            }
                        }

                    }
                }) {
                QrCodeRequestWrapper(popBack = { navController.popBackStack() })

            }
        }
        // The route is decoded with toRoute, which relies on the same typeMap the destination
        // registered. rideStatus is fixed to Disconnected for estimates opened from this tab.
        composable<TripEstimateFragmentRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripEstimateFragmentRoute: TripEstimateFragmentRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripEstimateGoogleMap(
                initialTripEstimate = tripEstimateFragmentRoute.tripEstimate,
                onSaveCustomFare = {
                    navController.popBackStack()
                },
                rideStatus = Disconnected
            )
        }
        composable<AddFeesToFareScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val addFeesToFareScreenRoute: AddFeesToFareScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // onDone turns the nullable result into an AddFeeLineItemScreenRoute field by field. A
            // null result produces a route with every field null.
            AddFeeToFareScreen(
                modifier = Modifier.fillMaxSize(),
                navController = navController,
                initialValue = addFeesToFareScreenRoute.initialValue,
                onDone = {
                    navController.navigate(
                        AddFeeLineItemScreenRoute(
                            parentFeeId = it?.parentFeeId,
                            feeId = it?.feeId,
                            initMax = it?.initMax,
                            initMin = it?.initMin,
                            initIncrement = it?.initIncrement
                        )
                    )
                },
                onNavigateUp = {
                    navController.popBackStack()
                })
        }
        composable<FareDetailsFragmentRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.FARE_DETAILS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            FareDetailsScreen(
                modifier = Modifier.fillMaxSize(),
                onNavigateUp = { navController.popBackStack() }
            )
        }
        composable<AddFeeLineItemScreenRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            FeeLineItemScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onNavigateUp = { navController.popBackStack() },
            )

        }
        composable<SetUpMeterScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SET_UP_METER
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SetUpMeterScreen(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .safeDrawingPadding(),
            ) {
                navController.popBackStack()
            }
        }
        // This trip-options screen is logged under the UNASSIGNED screen name, and its
        // onTripEstimate and onTripRequested callbacks do nothing in this tab.
        composable<TripOptionsScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripOptionsScreenRoute: TripOptionsScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.UNASSIGNED
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripOptionsScreen(modifier = Modifier
                .fillMaxSize(),
                initialRide = tripOptionsScreenRoute.ride,
                onBackToTripDetails = {
                    navController.popBackStack()
                },
                onNavigateToSubscriptions = {
                    navController.navigate(route = ManageSubscriptionScreenRoute(it.telemetryValue))
                },
                onTripEstimate = {
                },
                onPickDestinationRequest = { currentLocation, initialPickup ->
                    navController.navigate(TripEstimateSearchScreenRoute(
                        initialPickup = initialPickup,
                        currentLocation = currentLocation
                    ))
                },
                onTripRequested = {}
            )
        }
        composable<SignInScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // Unlike the signed-out graph, this copy pops back after sign-in, returning to the
            // screen that opened it inside the tab.
            SignInOrContinueWithoutLoggingInScreen(
                modifier = Modifier
                    .safeDrawingPadding()
                    .fillMaxSize(),
                onSignedIn = {
                    // Do nothing but navigate up.
                    navController.popBackStack()
                },
                screenViewModel = viewModel(),
                navController = navController)
        }
        composable<NavigationSettingsScreenRoute> {
            val screenName = AnalyticsEvents.Screens.NAVIGATION_SETTINGS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            NavigationSettingsScreen(
                modifier = Modifier
                    .fillMaxSize(),
                navController = navController,
            )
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
            EditCustomFareScreen(
                modifier = Modifier.fillMaxSize(),
                navController = navController,
            )
        }
        composable<EditCustomFareFragmentRouteWithFleetId>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.SET_CUSTOM_FARE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            EditCustomFareScreen(
                modifier = Modifier.fillMaxSize(),
                navController = navController,
            )

        }

        // Fees come from the decoded route, and fleetId is always null in this tab. Submitting a
        // fee change request does nothing here, while the History and full-screen graphs pop back
        // on it.
        composable<ManageFeesScreenRoute> { navBackStackEntry ->
            val manageFeesScreenRoute: ManageFeesScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.MANAGE_FEES
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            ManageFeesScreen(
                modifier = Modifier
                    .fillMaxSize(),
                initialFees = manageFeesScreenRoute.feesList,
                fleetId = null,
                onNavigateUp = { navController.popBackStack() },
                onEditFee = {
                    navController.navigate(route = AddFeesToFareScreenRoute(
                        initialValue = it
                    ))
                },
                onNavigateToSubscriptions = {
                    navController.navigate(route = ManageSubscriptionScreenRoute(
                        telemetryScreen = it.telemetryValue
                    ))
                },
                onFeeChangeRequestSubmitted = {  },
                showSnackbar = { },
                onFeeScreenChanged = {
                }
            )
        }

        // The only Start Ride destination that logs no screen view. blocklisterFleetId is null.
        composable<ManageCustomFaresScreenRoute> {
            ManageCustomVoucherFaresScreen(
                topRightButtons = {},
                blocklisterFleetId = null,
                modifier = Modifier,
                navController = navController
            )
        }

        composable<ManageSubscriptionScreenRoute>{ navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SubscriptionScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onNavigateUp = { navController.popBackStack() },
            )
        }

        // typeMapForNav, not typeMap, decodes PickingUpScreenRoute, and the same map is used
        // wherever this route is registered. pickupInfo is read from the decoded route, and
        // onBeginTrip and onNavigateToProfile are no-ops.
        composable<PickingUpScreenRoute>(typeMap = typeMapForNav) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripEstimateGoogleMap(
                modifier = Modifier.fillMaxSize(),
                initialTripEstimate = null,
                pickupInfo = navBackStackEntry.toRoute<PickingUpScreenRoute>().pickupInfo,
                rideStatus = Passenger,
                onSaveCustomFare = { uri ->
                    navController.popBackStack()
                }, onBeginTrip = {

                },
                onNavigateToProfile = {

                }
            )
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
            // The export range comes from the URI's query. A missing start becomes 0 and a missing
            // end becomes Long.MAX_VALUE; for example, a URI with only start=100 exports from 100
            // to Long.MAX_VALUE. A value present but not a number makes toLong throw.
            HistoryScreen(modifier = Modifier.fillMaxSize()
                ,navController = navController) {uri ->
                navController.navigate(
                    ExportCsvFragmentRoute(
                    start = uri.getQueryParameter("start")?.toLong() ?: 0L,
                    end = uri.getQueryParameter("end")?.toLong() ?: Long.MAX_VALUE,
                ))
            }
        }
        composable<ManageSubscriptionScreenRoute> {
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
            LogScreenView(context = context, screenName = screenName)
        } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SubscriptionScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onNavigateUp = {
                    navController.popBackStack()
                },
            )
        }
        composable<ExportCsvFragmentRoute> {
            CsvExporter(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                , onNavigateUp = {navController.popBackStack()}
            )
        }
        // Here a trip request only logs TRIP_REQUESTED to analytics; the ride id passed in is not
        // used.
        composable<TripOptionsScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripOptionsScreenRoute: TripOptionsScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.UNASSIGNED
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripOptionsScreen(
                modifier = Modifier
                    .fillMaxSize(),
                initialRide = tripOptionsScreenRoute.ride,
                onNavigateToSubscriptions = {
                    navController.navigate(route = ManageSubscriptionScreenRoute(it.telemetryValue))
                },
                onTripEstimate = {
                },
                onBackToTripDetails = {
                    navController.popBackStack()
                },
                onPickDestinationRequest = { currentLocation, initialPickup ->
                    navController.navigate(TripEstimateSearchScreenRoute(
                        initialPickup = initialPickup,
                        currentLocation = currentLocation
                    ))
                },
                onTripAssignedToDevice = {},
                onTripRequested = {rideId ->
                    Firebase.analytics.logEvent(AnalyticsEvents.TRIP_REQUESTED) {}
                },
                )
        }
        composable<SignInScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SignInOrContinueWithoutLoggingInScreen(
                modifier = Modifier
                    .safeDrawingPadding()
                    .fillMaxSize(),

                screenViewModel = viewModel(),
                navController = navController,
                onSignedIn = {
                    // Do nothing but navigate up.
                    navController.popBackStack()
                },
            )
        }
        composable<AddFeesToFareScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val addFeesToFareScreenRoute: AddFeesToFareScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // The trailing lambda, called after the named arguments, pops back to the previous
            // screen. onDone builds the line-item route from a nullable result, as in the Start
            // Ride graph.
            AddFeeToFareScreen(
                modifier = Modifier.fillMaxSize(),
                navController = navController,
                initialValue = addFeesToFareScreenRoute.initialValue,  onDone = {
                    navController.navigate(
                        AddFeeLineItemScreenRoute(
                            parentFeeId = it?.parentFeeId,
                            feeId = it?.feeId,
                            initMax = it?.initMax,
                            initMin = it?.initMin,
                            initIncrement = it?.initIncrement
                        )
                    )
                },
            ) {
                navController.popBackStack()
            }
        }
        // This copy reads raw bundle arguments instead of toRoute. feesList is parsed from JSON,
        // and a missing or unparsable value gives an empty list. The literal text "null" for
        // fleetId is treated as absent; for example, "null" gives null and "abc" stays "abc".
        composable<ManageFeesScreenRoute> {
            val screenName = AnalyticsEvents.Screens.MANAGE_FEES
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            ManageFeesScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onNavigateUp = { navController.popBackStack() },
                onFeeChangeRequestSubmitted = {
                    navController.popBackStack()
                }, onEditFee = {                         navController.navigate(route = AddFeesToFareScreenRoute(
                    initialValue = it
                ))}, onFeeScreenChanged = {}, onNavigateToSubscriptions = {
                    navController.navigate(route = ManageSubscriptionScreenRoute(
                        telemetryScreen = it.telemetryValue
                    ))
                }, showSnackbar = { },
                initialFees = it.arguments?.getString("feesList")?.parseJsonOrToObject<List<Fee>>(default = emptyList()) {} ?: emptyList(),
                fleetId = it.arguments?.getString("fleetId")?.takeIf { it != "null" })
        }

        composable<AddFeeLineItemScreenRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            FeeLineItemScreen(
                modifier = Modifier.fillMaxSize(),
                onNavigateUp = { navController.popBackStack() }
            )
        }

        // Profile logs no screen view here.
        composable<ProfileScreenRoute> {
            ProfileScreen(
                modifier = Modifier
                    .fillMaxSize()
            )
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
        // The {joinCode} placeholder in the pattern becomes the joinCode argument read below as
        // deepLinkJoinCode. action limits matches to ACTION_VIEW intents.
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
            FleetManagementScreen(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(8.dp)
                    .fillMaxSize(),
                navController = navController,
                screenViewModel = viewModel(),
                initialTabValue = backstackEntry.arguments?.getString("initial_tab_value"),
                deepLinkJoinCode = backstackEntry.arguments?.getString("joinCode")
            )
        }
        composable<ManageSubscriptionScreenRoute>{
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SubscriptionScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onNavigateUp = { navController.popBackStack() },
            )
        }
        composable<FleetMapScreenRoute> {
                navBackStackEntry ->
            FleetMapScreen(
                navController)
        }
        // The view model is scoped to the FleetManagement back stack entry, so this screen sees
        // the same instance created there. getBackStackEntry throws IllegalArgumentException if
        // that entry is not on this controller's back stack.
        composable<DispatchHistoryScreenRoute>{ navBackStackEntry ->
            val dispatchViewModel: FleetManagementViewModel = viewModel(
                viewModelStoreOwner = navController.getBackStackEntry(Screen.FleetManagement)
            )
            // Query parsing matches the History tab: start defaults to 0 and end to
            // Long.MAX_VALUE.
            DispatchHistoryScreen(navController,
                dispatchList = dispatchViewModel.dispatches) {uri ->
                rootNavController.navigate(
                    ExportCsvFragmentRoute(
                        start = uri.getQueryParameter("start")?.toLong() ?: 0L,
                        end = uri.getQueryParameter("end")?.toLong() ?: Long.MAX_VALUE,
                    ))
            }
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
            SignInOrContinueWithoutLoggingInScreen(
                modifier = Modifier
                    .fillMaxSize(),
                screenViewModel = viewModel(),
                navController = navController,
                onSignedIn = { navController.popBackStack() },
            )
        }
        composable<ManageFleetScreenRoute> {
            val screenName = AnalyticsEvents.Screens.FLEET_SCREEN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            ManageFleetScreen(
                topRightButtons = {},
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
            )
        }

        composable<PickingUpScreenRoute>(typeMap = typeMapForNav) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripEstimateGoogleMap(
                modifier = Modifier.fillMaxSize(),
                initialTripEstimate = null,
                pickupInfo = navBackStackEntry.toRoute<PickingUpScreenRoute>().pickupInfo,
                rideStatus = Passenger,
                onSaveCustomFare = { uri ->
                    navController.popBackStack()
                }, onBeginTrip = {

                },
                onNavigateToProfile = {

                }
            )
        }

        composable<SetUpMeterScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SET_UP_METER
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SetUpMeterScreen(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .safeDrawingPadding(),
            ) {
                navController.popBackStack()
            }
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
            SupportScreen(
                modifier = Modifier.fillMaxSize(),
                navController = navController
            )

        }
        composable<ManageSubscriptionScreenRoute>{
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SubscriptionScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onNavigateUp = { navController.popBackStack() },
            )
        }

        composable<ProfileScreenRoute> {
            ProfileScreen(
                modifier = Modifier
                    .fillMaxSize()
            )
        }

        // The language picker logs no screen view. Its top-right buttons are intentionally empty.
        composable<ApplicationLanguagePickerScreenRoute> {
            ApplicationLanguagePickerScreen(topRightButtons = {
                // no-op
            }, onNavigateUp = {
                navController.popBackStack()
            })
        }

        composable<SignInScreenRoute> {
            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SignInOrContinueWithoutLoggingInScreen(
                onSignedIn = { navController.popBackStack() },
                modifier = Modifier
                    .fillMaxSize(),
                screenViewModel = viewModel(),
                navController = navController,
            )
        }

        composable<SelectCurrencyFragmentRoute> {
            // Any exception from the remote config lookup falls back to "USD". A value returned
            // without an exception is passed through as it is.
            val existingCurrencyCode = try {
                FirebaseRemoteConfig.getInstance().getString("current_currency_code")
            } catch (e: Exception) {
                "USD"
            }

            SelectCurrencyScreen(
                topRightButtons = {},
                navController = navController,
                existingCurrencyCode = existingCurrencyCode,
                modifier = Modifier.safeDrawingPadding()
            )
        }

        composable<NavigationSettingsScreenRoute> {
            val screenName = AnalyticsEvents.Screens.NAVIGATION_SETTINGS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            NavigationSettingsScreen(
                modifier = Modifier
                    .fillMaxSize(),
                navController = navController,
            )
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
    // start. Null falls back to SetUpMeterScreenRoute, so a plain navigate to FullScreenRoute,
    // such as onRideStarted, opens meter setup.
    NavHost(navController = navController, startDestination = startDestination ?: SetUpMeterScreenRoute) {
        composable<RidingFragmentRoute>(typeMap = typeMap) {
            val screenName = AnalyticsEvents.Screens.RIDING
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // Same callbacks as the Start Ride copy, but everything is pushed onto the full-screen
            // controller, so the bottom bar stays hidden throughout the ride.
            RidingScreen(
                modifier = Modifier.safeDrawingPadding(),
                pickDestination = { currentLocation, initialPickup->
                    navController.navigate(TripEstimateSearchScreenRoute(
                        initialPickup = initialPickup,
                        currentLocation = currentLocation
                    ))},
                onMeterDisconnected = {
                    navController.popBackStack()
                },
                onNavigateToManageFees = {
                    navController.navigate(ManageFeesScreenRoute(
                        feesList = it,
                        fleetId = null
                    ))
                },
                onNavigateToFareDetails = {
                    navController.navigate(FareDetailsFragmentRoute(
                        faresList = it
                    ))
                },
                onNavigateUp = {
                    navController.popBackStack()
                },onNavigateToSubscriptions = {
                    navController.navigate(route = ManageSubscriptionScreenRoute(
                        telemetryScreen = it.telemetryValue
                    ))
                },
                onNavigateToTripEstimate = {
                    navController.navigate(route = TripEstimateFragmentRoute(
                        tripEstimate = it
                    ))
                }
            )
        }
        composable<SignInScreenRoute> {

            val screenName = AnalyticsEvents.Screens.SIGN_IN
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SignInOrContinueWithoutLoggingInScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onSignedIn = {
                    // Do nothing but navigate up.
                    navController.popBackStack()
                },
                screenViewModel = viewModel(),
                navController = navController,
            )
        }

        composable<PickingUpScreenRoute>(typeMap = typeMapForNav) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripEstimateGoogleMap(
                modifier = Modifier.fillMaxSize(),
                initialTripEstimate = null,
                pickupInfo = navBackStackEntry.toRoute<PickingUpScreenRoute>().pickupInfo,
                rideStatus = Passenger,
                onSaveCustomFare = { uri ->
                    navController.popBackStack()
                }, onBeginTrip = {

                },
                onNavigateToProfile = {

                }
            )
        }
        // Only in this graph does a trip request navigate onward, to IncomingDispatchScreenRoute
        // with the id passed in. onTripEstimate opens the estimate screen here as well.
        composable<TripOptionsScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripOptionsScreenRoute: TripOptionsScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.UNASSIGNED
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            TripOptionsScreen(modifier = Modifier
                .fillMaxSize(),
                initialRide = tripOptionsScreenRoute.ride,
                onNavigateToSubscriptions = {
                    navController.navigate(route = ManageSubscriptionScreenRoute(it.telemetryValue))
                },
                onBackToTripDetails = {
                    navController.popBackStack()
                },
                onPickDestinationRequest = { currentLocation, initialPickup ->
                    navController.navigate(TripEstimateSearchScreenRoute(
                        initialPickup = initialPickup,
                        currentLocation = currentLocation
                    ))
                },
                onTripAssignedToDevice = {},
                onTripEstimate = {
                    navController.navigate(route = TripEstimateFragmentRoute(
                        tripEstimate = it
                    ))
                },
                onTripRequested = {
                    navController.navigate(IncomingDispatchScreenRoute(it))
                }
            )
        }
        composable<NavigationSettingsScreenRoute> {
            val screenName = AnalyticsEvents.Screens.NAVIGATION_SETTINGS
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            NavigationSettingsScreen(
                modifier = Modifier
                    .fillMaxSize(),
                navController = navController,
            )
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
            SetUpMeterScreen (
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .safeDrawingPadding(),
            ) {
                navController.popBackStack()
            }
        }

        composable<AddFeesToFareScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val addFeesToFareScreenRoute: AddFeesToFareScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            AddFeeToFareScreen(
                modifier = Modifier.fillMaxSize(),
                navController = navController,
                initialValue = addFeesToFareScreenRoute.initialValue,
                onDone = {
                    navController.navigate(
                        AddFeeLineItemScreenRoute(
                            parentFeeId = it?.parentFeeId,
                            feeId = it?.feeId,
                            initMax = it?.initMax,
                            initMin = it?.initMin,
                            initIncrement = it?.initIncrement
                        )
                    )
                },
            ) {
                navController.popBackStack()
            }
        }

        composable<ManageFeesScreenRoute> { navBackStackEntry ->
            val manageFeesScreenRoute: ManageFeesScreenRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.MANAGE_FEES
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // fleetId is always null here, and a submitted fee change request pops back to the
            // previous screen.
            ManageFeesScreen(
                modifier = Modifier
                    .fillMaxSize(),
                initialFees = manageFeesScreenRoute.feesList,
                fleetId = null,
                onNavigateUp = { navController.popBackStack() },
                onFeeChangeRequestSubmitted = {
                    navController.popBackStack()
                },
                onFeeScreenChanged = {

                },
                onEditFee = {
                    navController.navigate(route = AddFeesToFareScreenRoute(
                        initialValue = it
                    ))
                },
                onNavigateToSubscriptions = {
                    navController.navigate(route = ManageSubscriptionScreenRoute(
                        telemetryScreen = it.telemetryValue
                    ))
                },
                showSnackbar = { }
            )
        }

        composable<ManageSubscriptionScreenRoute>{ navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.MANAGE_SUBSCRIPTION
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            SubscriptionScreen(
                modifier = Modifier
                    .fillMaxSize(),
                onNavigateUp = { navController.popBackStack() },
            )
        }

        composable<AddFeeLineItemScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val screenName = AnalyticsEvents.Screens.ADD_FEE
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            FeeLineItemScreen(
                modifier = Modifier.fillMaxSize(),
                onNavigateUp = { navController.popBackStack() }
            )
        }

        composable<TripEstimateFragmentRoute>(typeMap = typeMap) { navBackStackEntry ->
            val tripEstimateFragmentRoute: TripEstimateFragmentRoute = navBackStackEntry.toRoute()
            val screenName = AnalyticsEvents.Screens.TRIP_RECEIPT
            if (BuildConfig.DEBUG) {
                LogScreenView(context = context, screenName = screenName)
            } else {
                TrackScreenView(screenName, "ComposeActivity")
            }
            // Estimates opened in full-screen mode use the Disconnected ride status, as in the
            // Start Ride tab.
            TripEstimateGoogleMap(
                initialTripEstimate = tripEstimateFragmentRoute.tripEstimate,
                onSaveCustomFare = { uri ->
                    navController.popBackStack()
                },
                rideStatus = Disconnected
            )
        }

        composable<ProfileScreenRoute> {
            ProfileScreen(
                modifier = Modifier
                    .fillMaxSize()
            )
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
            IncomingDispatchScreen(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                onBackPressed = {
                    rootNavController.popBackStack()
                },
                pickedUpScreenDestination =  { dispatch ->
                    if (RidemeterAPI.instance.state.value == Connected) {
                        // If already connected, navigate directly to the picking up screen.
                        navController.navigate(PickingUpScreenRoute(dispatch.id)) {
                            // launchSingleTop keeps a second picking-up entry from stacking if the
                            // same route is already on top.
                            launchSingleTop = true
                        }
                    } else {
                        navController.navigate((RidingFragmentRoute))
                    }
                },
                onDispatchAccepted = {
                    // If dispatch is accepted, then we immediately navigate to the picking up screen.
                    navController.navigate(PickingUpScreenRoute(it.id)) {
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}

/**
 * Turns one-shot fleet view effects into shares and root-level navigation. It is composed only
 * inside MyApp's dispatch gate, after the root graph exists. Some effects also reset the
 * full-screen start destination on the shared FullScreenViewModel.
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
        fleetRepository.viewEffects.onEach { effect ->
            when (effect) {
                is FleetViewEffects.ShareLink -> {
                    // Sharing uses the composition's context. No navigation happens for this
                    // effect.
                    effect.url.share(context)
                }
                is FleetViewEffects.ShowError -> {
                }
                is FleetViewEffects.ShowFleetCreated -> {
                }
                is FleetViewEffects.ShowMembersAdded -> {
                }
                is FleetViewEffects.NavigateToManageFleet -> {
                    // popUpTo(Tab.Fleet) is non-inclusive, so the Fleet tab entry stays and
                    // everything above it is cleared before the destination is pushed.
                    // launchSingleTop avoids a duplicate on top.
                    rootNavController.navigate(effect.destination) {
                        popUpTo(Tab.Fleet)
                        launchSingleTop = true
                    }
                }
                is FleetViewEffects.NavigateUri -> {
                    // The string is parsed and matched against the root graph's deep links.
                    // NavController.navigate(Uri) throws IllegalArgumentException when no
                    // destination matches.
                    rootNavController.navigate(Uri.parse(effect.uri))
                }

                is FleetViewEffects.NavigateToTripDetails -> {
                    rootNavController.navigate(effect.destination)
                }

                is FleetViewEffects.NavigateToTripShare -> {
                    // The share and assign effects push onto the root controller without any
                    // popUpTo, so back returns to where the effect was raised.
                    rootNavController.navigate(TripEstimateFragmentRoute(effect.tripEstimate))
                }
                is FleetViewEffects.NavigateToTripAssign -> {
                    rootNavController.navigate(TripOptionsScreenRoute(effect.rideId))
                }
                is FleetViewEffects.StartNavigation -> {
                    // Unlike the dispatch watcher, this branch shares and navigates to
                    // FullScreenRoute first, then sets the full-screen start to the trip estimate.
                    // The popUpTo and singleTop options match the dispatch path.
                    effect.share.share(context)
                    rootNavController.navigate(FullScreenRoute) {
                        popUpTo(rootNavController.graph.startDestinationId)
                        launchSingleTop = true
                    }
                    fullScreenViewModel.setStartDestination(TripEstimateFragmentRoute(
                        tripEstimate = effect.estimate
                    ))
                }
                // Clears the root back stack down to its start before pushing, then sets the
                // full-screen start to SignInScreenRoute(false) for the next time FullScreenRoute
                // opens.
                FleetViewEffects.NavigateToJoinAndErrorFleet -> {
                    rootNavController.navigate(Screen.FleetManagement) {
                        popUpTo(rootNavController.graph.startDestinationId)
                        launchSingleTop = true
                    }
                    fullScreenViewModel.setStartDestination(SignInScreenRoute(false))
                }

                else -> {
                }
            }
        }.collect()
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
                        text = stringResource(tabItem.label))
                },
                icon = {
                    Icon(tabItem.icon, contentDescription = stringResource(id = tabItem.label))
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
private fun LogScreenView(context: Context, screenName: String) {
    LaunchedEffect(screenName) {
        Log.d("composeactivity", "logScreenView: $screenName")
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ComposeActivity")
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }
}
