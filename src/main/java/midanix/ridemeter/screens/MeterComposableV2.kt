/*
 * Hosts the app's main screen: a navigation graph above an animated bottom bar, with global
 * dialogs and popups drawn over both. It collects the view model's UI state and the dispatch
 * repository's flows, and reports each back stack change to the view model. It also reacts to the
 * newest dispatch by navigating or by handing the dispatch to the repository, depending on its
 * status and on remote config flags. Overlays appear when their state is set: the warning dialogs
 * from UI state, and the outbound popup and incoming dialog from repository flows. BottomNavBar
 * derives the selected tab from the back stack instead of storing it, so the selection follows
 * back navigation.
 */
package midanix.ridemeter.screens

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.toRoute
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.IncomingDispatchScreenRoute
import midanix.ridemeter.OnboardingScreenRoute
import midanix.ridemeter.PickingUpScreenRoute
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.Screen
import midanix.ridemeter.SignInScreenRoute
import midanix.ridemeter.StartRideScreenRoute
import midanix.ridemeter.Tab
import midanix.ridemeter.fleetengine.FleetTrackingStatus
import midanix.ridemeter.icon
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.screens.dispatchincomingv2.IncomingDispatchDialogAndFab
import midanix.ridemeter.screens.dispatchoutbound.DispatchOutboundScreen
import midanix.ridemeter.screens.fleetfinancialonboardingwarning.FleetFinancialOnboardingWarningDialog
import midanix.ridemeter.screens.fleetsubscriptionwarning.FleetSubscriptionWarningDialog
import midanix.ridemeter.screens.permissions.PermissionRequestDialog
import midanix.ridemeter.screens.resumeride.ResumeRideDialog
import midanix.ridemeter.screens.reviewprompt.ReviewPromptDialog

@Composable
fun MeterComposableV2(meterViewModel: MeterViewModel, navController: NavHostController) {
  val uiState by meterViewModel.uiState.collectAsState()
  // The repository is obtained through getInstance on each recomposition; its incoming and
  // outbound dispatch flows drive the overlays at the end of the outer Box.
  val dispatchRepository = DispatchRepository.getInstance()
  val incomingDispatch by dispatchRepository.incomingDispatch.collectAsState()
  val isIncomingDispatchDialogVisible = dispatchRepository.isIncomingDispatchDialogVisible.collectAsState().value
  val outboundDispatch by dispatchRepository.outboundDispatch.collectAsState()

  val navBackStackEntry by navController.currentBackStackEntryAsState()

  // Track current route
  LaunchedEffect(navBackStackEntry) {
    // Runs again each time the current back stack entry changes; a null entry or route sends
    // nothing to the view model.
    val route = navBackStackEntry?.destination?.route
    if (route != null) {
      // Routes are matched by substring, so branch order matters: the four tab destinations are
      // checked first, then the plain routes. The onboarding and sign-in routes are decoded with
      // toRoute so their arguments are kept. Any other route is passed on as the raw string, so
      // onCurrentRouteChanged receives both route objects and strings.
      val screen = when {
        route.contains("Screen.StartRide") -> Screen.StartRide
        route.contains("Screen.ScheduledRides") -> Screen.ScheduledRides
        route.contains("Screen.FleetManagement") -> Screen.FleetManagement
        route.contains("Screen.Support") -> Screen.Support
        route.contains("StartRideScreenRoute") -> StartRideScreenRoute
        route.contains("FleetMapScreenRoute") -> FleetMapScreenRoute
        route.contains("OnboardingScreenRoute") -> navBackStackEntry?.toRoute<OnboardingScreenRoute>()
        route.contains("SignInScreenRoute") -> navBackStackEntry?.toRoute<SignInScreenRoute>()
        else -> route // Fallback
      }
      meterViewModel.onCurrentRouteChanged(screen)
    }
  }

  // Only the dispatch with the latest expiration is considered, and it is dropped when the target
  // has viewed it and its expiration has passed. For example, with dispatches expiring at 1000 and
  // 5000 ms and now at 6000, the 5000 one is picked. If has_target_viewed is true, the result is
  // null rather than the 1000 one.
  val dispatch = uiState.dispatches
    .maxByOrNull { it.expiration_time_stamp_ms }
    ?.takeUnless { it.has_target_viewed && System.currentTimeMillis() > it.expiration_time_stamp_ms }
  // TODO: Handle showing the "Already picked-up in another device" alert.
  LaunchedEffect(dispatch) {
    // Keyed on the dispatch value, so the effect runs again whenever the selected dispatch
    // changes; a null dispatch does nothing.
    if (dispatch == null) return@LaunchedEffect
    when (dispatch.dispatch_status) {
      DispatchStatus.PICKING_UP -> {
        // The flags are read when the effect runs, so a config change applies from the next
        // dispatch change. With the incoming-v2 flag, the dispatch is stored as the active ride
        // before navigating to the riding route; otherwise the picking-up screen is opened by id.
        val isDispatchIncomingV2 = RemoteConfigRepository.getInstance().getBoolean("android_dispatch_incoming_v2")
        val isEnableRidingScreenRefactor = RemoteConfigRepository.getInstance().getBoolean("android_enable_riding_screen_refactor")
        if (isDispatchIncomingV2) {
          dispatchRepository.setActiveDispatchRide(dispatch)
          navController.navigate(RidingFragmentRoute(dispatch, null, useRidingScreenV2 = isEnableRidingScreenRefactor))
        } else {
          navController.navigate(PickingUpScreenRoute(dispatch.id))
        }
      }

      DispatchStatus.DISPATCHING -> {
        // The shown event is tracked on every run for this status, whichever path handles it. In
        // v2, setting the repository's incoming dispatch makes the IncomingDispatchDialogAndFab
        // overlay below appear. Otherwise the incoming screen replaces everything above the start
        // destination, and single-top prevents duplicates.
        AnalyticsRepository.getInstance().track("dispatch_shown_in_app")
        val isDispatchV2 = RemoteConfigRepository.getInstance().getBoolean("android_dispatch_incoming_v2")
        if (isDispatchV2) {
          dispatchRepository.setIncomingDispatch(dispatch)
        } else {
          navController.navigate(IncomingDispatchScreenRoute(dispatch.id)) {
            // Define which previous entries to pop off the back stack
            popUpTo(navController.graph.startDestinationId)
            // Only keep a single instance of this route in the stack
            launchSingleTop = true
          }
        }
      }

      DispatchStatus.ACCEPTED_DISPATCH -> {
        val isDispatchV2 = RemoteConfigRepository.getInstance().getBoolean("android_dispatch_incoming_v2")
        val isEnableRidingScreenRefactor = RemoteConfigRepository.getInstance().getBoolean("android_enable_riding_screen_refactor")
        if (isDispatchV2) {
          // The active ride is set before navigating. The incoming dispatch is cleared afterwards,
          // which removes the incoming overlay once the ride screen opens.
          dispatchRepository.setActiveDispatchRide(dispatch)
          navController.navigate(RidingFragmentRoute(dispatch, null, useRidingScreenV2 = isEnableRidingScreenRefactor))
          dispatchRepository.clearIncomingDispatch()
        } else {
          navController.navigate(IncomingDispatchScreenRoute(dispatch.id)) {
            // Define which previous entries to pop off the back stack
            popUpTo(navController.graph.startDestinationId)
            // Only keep a single instance of this route in the stack
            launchSingleTop = true
          }
        }
      }

      DispatchStatus.CANCELLED -> {
        val isDispatchV2 = RemoteConfigRepository.getInstance().getBoolean("android_dispatch_incoming_v2")
        if (isDispatchV2) {
          // start is the expiration minus the timeout, so now minus start exceeds the timeout
          // exactly when now is past the expiration. With expiration 10000 and timeout 3000, start
          // is 7000; at now 11000 the gap is 4000, over 3000, so the dispatch goes to the incoming
          // overlay. At now 9000 the gap is 2000 and nothing happens. Without the v2 flag,
          // cancelled dispatches are ignored here.
          val timeoutMs = dispatch.dispatch_time_out_threshold_ms
          val now = System.currentTimeMillis()
          val start = dispatch.expiration_time_stamp_ms - timeoutMs
          val isTimedOut = now - start > timeoutMs
          if (isTimedOut) {
            dispatchRepository.setIncomingDispatch(dispatch)
          }
        }
      }

      else -> Unit
    }
  }

  Box {
    Column(modifier = Modifier.fillMaxSize()) {
      // weight 1f gives the nav graph all the height the bottom bar leaves free, so the content
      // resizes as the bar animates in and out.
      Box(modifier = Modifier.weight(1f)) {
        // A start destination from the UI state takes precedence. Only when it is null does the
        // onboarding flag choose between the onboarding route and the sign-in route built with
        // false.
        val startDestination = uiState.startDestination ?: if (uiState.enableNewOnboardingFlow) {
          OnboardingScreenRoute()
        } else {
          SignInScreenRoute(false)
        }
        MeterNavGraph(
          meterViewModel = meterViewModel,
          navController = navController,
          startDestination = startDestination
        )
      }
      AnimatedVisibility(
        visible = uiState.shouldShowBottomNav,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
      ) {
        BottomNavBar(navController, uiState)
      }
    }

    if (uiState.isFleetSubscriptionWarningVisible) {
      // Because it is keyed on Unit inside the if, the event is tracked once each time the warning
      // enters composition, not on every recomposition.
      LaunchedEffect(Unit) {
        AnalyticsRepository.getInstance().track("FleetSubscriptionWarningDialogV2_shown")
      }
      FleetSubscriptionWarningDialog(
        onDismiss = { meterViewModel.dismissFleetSubscriptionWarning() },
        navController = navController,
      )
    }

    if (uiState.isFleetFinancialOnboardingWarningVisible) {
      // Tracked once per appearance of the dialog, like the subscription warning above.
      LaunchedEffect(Unit) {
        AnalyticsRepository.getInstance().track("FleetFinancialOnboardingWarningDialog_shown")
      }
      FleetFinancialOnboardingWarningDialog(
        onDismiss = { meterViewModel.dismissFleetFinancialOnboardingWarning() },
        navController = navController,
      )
    }

    outboundDispatch?.let {
      // The dismiss request is ignored, so the focusable popup stays until outboundDispatch
      // becomes null in the repository.
      Popup(
        alignment = Alignment.BottomCenter,
        onDismissRequest = {
          // Prevent dismissal on user gesture;
        },
        properties = PopupProperties(focusable = true),
      ) {
        DispatchOutboundScreen(
          dispatch = it,
          onBack = {
            // nothing here because there's no passive dismiss
          },
          navController = navController,
        )
      }
    }

    incomingDispatch?.let {
      // hideFab is true only while the current route contains RidingFragmentRoute; with no entry
      // or route it is false.
      IncomingDispatchDialogAndFab(
        dispatchId = it.id,
        hideFab = navBackStackEntry?.destination?.route?.contains("RidingFragmentRoute") ?: false,
        navController = navController
      )
    }

    // Global Permission Request Dialog
    PermissionRequestDialog(navController = navController)

    // Global In-App Review Prompt Dialog
    ReviewPromptDialog(navController = navController)

    // Resume Ride Dialog
    ResumeRideDialog(navController = navController)
  }
}

@SuppressLint("RestrictedApi")
@Composable
fun BottomNavBar(navController: NavHostController, uiState: MeterUiState) {
  // FleetBadgeState receives both values, but the badge below reads only trackingStatus.
  val pendingScheduledRides = uiState.hasPendingScheduledRides
  val fleetTrackingStatus = uiState.fleetTrackingStatus
  val fleetBadgeState = FleetBadgeState(fleetTrackingStatus, pendingScheduledRides)
  // The back stack is collected as state, so the bar recomposes on every push and pop.
  // selectedIndex walks the stack from the top down and takes the first tab destination it finds,
  // defaulting to 0. For example, a stack of StartRide, Support and a detail screen gives 3,
  // because the detail screen matches no tab.
  val backStack by navController.currentBackStack.collectAsState()

  // Compute selected index from the most recent tab destination in the back stack
  val selectedIndex: Int = backStack
    .asReversed()
    .firstNotNullOfOrNull { entry ->
      when {
        entry.destination.hasRoute(Screen.StartRide::class) -> 0
        entry.destination.hasRoute(Screen.ScheduledRides::class) -> 1
        entry.destination.hasRoute(Screen.FleetManagement::class) -> 2
        entry.destination.hasRoute(Screen.Support::class) -> 3
        else -> null
      }
    } ?: 0

  // screens and tabs are parallel lists. Their order must match the 0 to 3 values above and the
  // index in forEachIndexed, so reordering one means reordering all three.
  val screens = listOf(Screen.StartRide, Screen.ScheduledRides, Screen.FleetManagement, Screen.Support)
  val tabs = listOf(Tab.StartRide, Tab.ScheduledRides, Tab.Fleet, Tab.Support)

  NavigationBar(modifier = Modifier.imePadding()) {
    tabs.forEachIndexed { index, tab ->
      val isSelected = selectedIndex == index

      NavigationBarItem(
        selected = isSelected,
        onClick = {
          navController.navigate(screens[index]) {
            // Popping to the graph's start destination with saveState, then navigating with
            // restoreState, lets each tab keep its own back stack across switches. launchSingleTop
            // stops a tap on the current tab from pushing a copy.
            popUpTo(navController.graph.findStartDestination().id) {
              saveState = true
            }
            launchSingleTop = true
            restoreState = true
          }
        },
        icon = {
          if (tab == Tab.Fleet) {
            // Only the fleet tab has a badge; its colour follows the tracking status, and a null
            // status shows grey like OFFLINE.
            BadgedBox(
              badge = {
                val badgeColor = when (fleetBadgeState.trackingStatus) {
                  null -> Color.Gray
                  FleetTrackingStatus.ONLINE -> Color.Green
                  FleetTrackingStatus.ERROR -> Color.Red
                  FleetTrackingStatus.OFFLINE -> Color.Gray
                }
                Badge(containerColor = badgeColor)
              }
            ) {
              Icon(tab.icon(), null)
            }
          } else {
            Icon(tab.icon(), null)
          }
        },
        modifier = Modifier.testTag(
          when (tab) {
            // These tags give UI tests a stable handle on each tab.
            Tab.StartRide -> "tab_start"
            Tab.ScheduledRides -> "tab_scheduled_rides"
            Tab.Fleet -> "tab_fleet"
            Tab.Support -> "tab_support"
            else -> "tab_unknown"
          }
        ),
        label = { Text(stringResource(tab.resourceId)) },
        colors = NavigationBarItemDefaults.colors(
          selectedIconColor = MaterialTheme.colorScheme.primary,
          selectedTextColor = MaterialTheme.colorScheme.primary,
          indicatorColor = Color.Transparent,
          unselectedIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
          unselectedTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
      )
    }
  }
}
