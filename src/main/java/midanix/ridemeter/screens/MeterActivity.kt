/*
 * Takes what reaches the app's single Compose activity from outside (launch and later intents,
 * notification extras, deep links, Play in-app update results) and passes it to MeterViewModel or
 * the navigation controller. onCreate sets up the splash screen and edge-to-edge display, keeps a
 * launching link and starts observing auth sessions. It then sets content in which uiState drives
 * the theme and status bar. A single collector turns view effects into update flows, navigation
 * and a fleet-service check. The update check assigns appUpdateManager for those flows, and the
 * fixed request code 123 links it to onActivityResult.
 */
package midanix.ridemeter.screens

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.toArgb
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.stripe.android.connect.EmbeddedComponentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midanix.ridemeter.FleetService
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.Screen
import midanix.ridemeter.notifications.NotificationUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.helper.resolveDarkTheme
import midanix.ridemeter.screens.base.nav.navigateTo
import midanix.ridemeter.ui.theme.AppTheme

class MeterActivity : AppCompatActivity() {

    /**
     * Assigned again on each onCreate by checkForAppUpdates; the update view effects start their
     * flows through it.
     */
    lateinit var appUpdateManager: AppUpdateManager
    /**
     * Written during composition, so it stays null until setContent first composes; code outside
     * composition reads it with safe calls or a null check.
     */
    private var navController: androidx.navigation.NavHostController? = null

    /**
     * Created lazily through the factory and kept by the activity's ViewModelStore, so it outlives
     * configuration changes.
     */
    private val meterViewModel: MeterViewModel by viewModels { MeterViewModelFactory() }

    // The launching link, kept until the signed-in graph is shown: the graph built before the
    // session resolves is replaced then, and the link's screen with it.
    private var pendingDeepLink: Intent? = null

    /**
     * Order matters: notification extras are handled first, then the URI goes to the view model,
     * and only then does the nav controller get the intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        maybeConsumeExtras(intent.extras)
        maybeHandleDeeplink(intent)
        try {
            // checkNotNull throws IllegalStateException when navController is still null, and
            // reading graph before one is set also throws IllegalStateException, so both cases end
            // in the log below instead of a crash.
            checkNotNull(navController?.graph)

            navController?.handleDeepLink(intent)
        } catch (e: IllegalStateException) {
            Log.e("ComposeActivity", "Error handling deep link: " + e.message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash-screen library must be installed before super.onCreate.
        installSplashScreen()
        enableEdgeToEdge()
        maybeHandleDeeplink(intent)
        // Only a fresh launch with a data URI is kept; a recreated activity has savedInstanceState
        // and does not replay the link, and a link carried only in the "deeplink_uri" extra is
        // never stored.
        if (savedInstanceState == null && intent.data != null) pendingDeepLink = intent
        super.onCreate(savedInstanceState)

        EmbeddedComponentManager.onActivityCreate(this)

        // Start observing auth sessions
        SupabaseRealtimeRepository.getInstance().startObservingAuthSessions(lifecycleScope)

        setContent {
            val uiState = meterViewModel.uiState.collectAsState().value

            AppTheme(darkTheme = resolveDarkTheme(uiState)) {
                val darkTheme = resolveDarkTheme(uiState)
                val surfaceColor = MaterialTheme.colorScheme.surface
                // SideEffect runs after every successful composition, so the status bar colour and
                // icon contrast follow theme changes: dark icons on a light surface, light icons
                // on a dark one.
                SideEffect {
                    window.statusBarColor = surfaceColor.toArgb()
                    WindowCompat.getInsetsController(
                        window,
                        window.decorView,
                    ).isAppearanceLightStatusBars = !darkTheme
                }

                // rememberNavController returns the same instance across recompositions, so
                // reassigning the field keeps it pointing at one controller.
                navController = rememberNavController()

                // Runs again each time startDestination changes. The link is used only once that
                // value is Screen.StartRide, and it is cleared before navigating, so it is applied
                // at most once. When the current destination already matches the link's URI,
                // navigation is skipped so the screen is not pushed twice.
                LaunchedEffect(uiState.startDestination) {
                    val link = pendingDeepLink ?: return@LaunchedEffect
                    if (uiState.startDestination != Screen.StartRide) return@LaunchedEffect
                    pendingDeepLink = null
                    if (navController!!.currentDestination?.hasDeepLink(link.data!!) != true) navController!!.handleDeepLink(link)
                }

                // Handle one-time view effects
                LaunchedEffect(Unit) {
                    // Keyed on Unit, so one collector lives as long as this composition, and
                    // effects are handled one at a time in emission order.
                    meterViewModel.viewEffects.collect { effect ->
                        when (effect) {
                            is MeterViewEffect.StartImmediateUpdate -> {
                                // onActivityResult only reacts to request code 123, which is what
                                // checkForAppUpdates passes to the view model.
                                appUpdateManager.startUpdateFlowForResult(
                                    effect.appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    this@MeterActivity,
                                    effect.requestCode,
                                )
                            }

                            is MeterViewEffect.StartFlexibleUpdate -> {
                                appUpdateManager.startUpdateFlowForResult(
                                    effect.appUpdateInfo,
                                    AppUpdateType.FLEXIBLE,
                                    this@MeterActivity,
                                    effect.requestCode,
                                )
                            }

                            is MeterViewEffect.NavigateToScreen -> {
                                // Ignored
                            }

                            is MeterViewEffect.NavigateToRoute -> {
                                // With clearBackStack, popUpTo(0) inclusive pops every entry, so
                                // the route becomes the only entry on the back stack.
                                if (effect.clearBackStack) {
                                    navController!!.navigate(effect.route) {
                                        popUpTo(0) { inclusive = true }
                                        launchSingleTop = effect.launchSingleTop
                                        restoreState = effect.restoreState
                                    }
                                } else {
                                    navController!!.navigateTo(effect.route)
                                }
                            }

                            is MeterViewEffect.CheckFleetService -> {
                                // Report whether fleet service is running
                                val isRunning = isFleetServiceRunning()
                                // The check runs on the main thread inside this collector, and its
                                // answer goes straight back to the view model.
                                meterViewModel.onFleetServiceCheck(isRunning)
                            }
                        }
                    }
                }

                MeterComposableV2(meterViewModel, navController = navController!!)
            }
        }

        // This only starts an asynchronous query; its answer reaches the view model later through
        // the listeners.
        checkForAppUpdates()
        meterViewModel.onActivityCreated(this)
        // Extras from the launching intent are handled here, once the view model and update check
        // are set up, and only on first creation. Later intents go through onNewIntent.
        if (savedInstanceState == null) maybeConsumeExtras(intent.extras)
    }

    override fun onStart() {
        super.onStart()
        // Initialize terminal support
        MeterApplication.ensureTerminalInitialized(application)
    }

    override fun onResume() {
        super.onResume()
        meterViewModel.onResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK for the update request, such as the user backing out,
        // counts as a cancellation; a successful result is ignored here.
        if (requestCode == 123 && resultCode != RESULT_OK) {
            meterViewModel.onAppUpdateCancelled()
        }
    }

    private fun checkForAppUpdates() {
        // A fresh manager is created on every onCreate, replacing the one held by the field.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // Task that reports whether an update is available.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            meterViewModel.onAppUpdateInfo(appUpdateInfo, 123)
        }.addOnFailureListener {
            meterViewModel.onAppUpdateCheckFailed()
        }
    }

    /**
     * A missing "type" is passed as an empty string. Like an unknown type, it maps to null and
     * starts no work.
     */
    private fun maybeConsumeExtras(extras: Bundle?) {
        if (extras == null) return
        val rawNotificationType = extras.getString("type")
        val dispatchId = extras.getString("dispatch_id")
        val dispatcherUserId = extras.getString("dispatcher_user_id")
        val targetUserId = extras.getString("target_user_id")
        when (NotificationUtil.NotificationType.from(rawNotificationType ?: "")) {
            null -> {
                true
            }

            NotificationUtil.NotificationType.TRIP_ESTIMATE_WITH_DESTINATION -> {
                // Work runs on lifecycleScope, so it is cancelled if the activity is destroyed. A
                // missing "trip_id" or "destination" ends the coroutine without processing.
                lifecycleScope.launch(Dispatchers.IO) {
                    NotificationUtil.processTripEstimateWithDestinationNotification(
                        extras.getString("trip_id") ?: return@launch,
                        extras.getString("destination") ?: return@launch,
                    )
                }
                true
            }

            // All three ids must be present; if any is missing, the coroutine returns before
            // calling the processor.
            NotificationUtil.NotificationType.DISPATCH_UPDATE -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    NotificationUtil.processIncomingDispatchNotification(
                        dispatchId ?: return@launch,
                        dispatcherUserId ?: return@launch,
                        targetUserId ?: return@launch,
                    )
                }
                true
            }

            NotificationUtil.NotificationType.TRIP_UPDATE -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    NotificationUtil.processTripUpdate(extras.getString("trip_id") ?: return@launch)
                }
                true
            }

            NotificationUtil.NotificationType.FORCE_ONLINE -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    // Unlike the other cases, this one uses no extras and needs only the
                    // application context.
                    NotificationUtil.processForceOnline(applicationContext)
                }
            }
        }
    }

    private fun maybeHandleDeeplink(intent: Intent?) {
        // The intent's data URI wins over the "deeplink_uri" extra. When neither is present, uri
        // is null and the view model receives the string "null".
        val uri = intent?.data ?: intent?.extras?.get("deeplink_uri")
        meterViewModel.onDeepLink(uri.toString())
    }

    fun isFleetServiceRunning(): Boolean {
        // getRunningServices is deprecated, and on newer Android versions it lists only the
        // caller's own services. Int.MAX_VALUE means the list is not capped, and a match is made
        // on FleetService's fully qualified class name.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (FleetService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
