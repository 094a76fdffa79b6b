/*
 * Hosts a meter ride: it creates the riding view model, hands it the dispatch once, keeps the
 * screen on, and draws a bottom-sheet scaffold whose body is either in-app navigation or a map.
 * Taps in the sheet and the dialog call view-model methods directly. The view model answers
 * through view effects, which this screen turns into a route change, an external maps app, or a
 * flag that clears in-app navigation. That flag, shouldClearNavigation, is the only state shared
 * between the effect handler and the navigation fragment.
 */
package midanix.ridemeter.screens.riding

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.AddFeesScreenRoute
import midanix.ridemeter.PostTripFlowScreenRoute
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.common.util.MapNavigationUtil
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.settings.dialogs.NavigationSettingsDialog

/**
 * Screen for a meter ride while the riding-screen refactor flag is off: the map (or in-app
 * navigation) with the trip details in a bottom sheet. The old GpsService feeds RidingRepository,
 * whose meter events the view model turns into the sheet's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RidingScreen(
    navController: NavHostController,
    navigationViewModel: NavigationViewModel,
    dispatch: Dispatch?,
    location: Location?,
) {
    // The factory builds the view model once per owner, so recompositions reuse the same instance
    // and its state.
    val viewModel: RidingViewModel = viewModel(factory = RidingViewModel.Factory())
    val context = LocalContext.current
    // Set to true by the ClearNavigation effect and passed to SupportNavigationFragmentInCompose.
    // Nothing on this screen sets it back to false.
    val shouldClearNavigation = remember { mutableStateOf(false) }

    // The screen stays on while the ride shows, and the dispatch being driven (if any) is shown.
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so setDispatch runs once when the screen enters
        // composition. A different dispatch argument passed on a later recomposition never reaches
        // the view model.
        viewModel.setDispatch(dispatch)
        (context as? AppCompatActivity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clearing the flag here, when the screen leaves composition, keeps it from lasting on
        // other screens of the same window.
        onDispose {
            (context as? AppCompatActivity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // The post-trip and receipt routes pop back to the start destination, so Back does not return
    // to a finished ride. Add-fees keeps this screen on the stack. Effects not matched here are
    // ignored.
    BaseView(
        testTag = viewModel.testTag,
        viewModel = viewModel,
        navController = navController,
        onViewEffect = { effect: BaseViewEffect ->
            when (effect) {
                is RidingViewModel.RidingViewEffect.ShowPostTripFlow ->
                    navController.navigate(PostTripFlowScreenRoute(effect.tripId)) { popUpTo(navController.graph.startDestinationId) }
                is RidingViewModel.RidingViewEffect.ShowReceiptScreen ->
                    navController.navigate(TripOptionsScreenRoute(effect.tripId, true, RidingMode.METER)) { popUpTo(navController.graph.startDestinationId) }
                is RidingViewModel.RidingViewEffect.ShowAddFeesScreen ->
                    navController.navigate(AddFeesScreenRoute(effect.tripId, RidingMode.METER))
                is RidingViewModel.RidingViewEffect.ClearNavigation -> shouldClearNavigation.value = true
                is RidingViewModel.RidingViewEffect.StartGuidanceWithNavApp -> when (effect.option) {
                    // Google Maps and Waze both receive the waypoints of the selected navigation
                    // destination.
                    NavigationApp.GOOGLE_MAPS -> MapNavigationUtil.openGoogleMaps(context, effect.selectedNavigationDestination.waypoints)
                    NavigationApp.WAZE -> MapNavigationUtil.openWaze(context, effect.selectedNavigationDestination.waypoints)
                    // METER opens no external app from this handler.
                    NavigationApp.METER -> {}
                }
                else -> {}
            }
        },
    ) { uiState ->
        if (uiState.isNavigationDialogVisible) {
            // Shown only while the state flag is set. Dismissal and the chosen app both go back to
            // the view model, which decides what happens next.
            NavigationSettingsDialog(
                onDismiss = viewModel::onDismissDialog,
                showActions = true,
                onAppSelected = viewModel::onNavigationOptionConfirmed,
            )
        }
        // skipHiddenState = true means the sheet can never be swiped fully away. It rests at the
        // peek height or expanded.
        val scaffoldState = rememberBottomSheetScaffoldState(
            bottomSheetState = rememberStandardBottomSheetState(skipHiddenState = true),
        )
        // The peek height comes from state as a plain number and is read as dp.
        BottomSheetScaffold(
            sheetContent = {
                RidingBottomSheetV2(
                    uiState = uiState.bottomSheetUiState,
                    onResumeTrip = viewModel::resumeTrip,
                    onCloseIconTapped = viewModel::onCloseIconTapped,
                    onShowNavigationDialog = viewModel::showNavigationDialog,
                    onWaitTimeClicked = viewModel::onWaitTimeClicked,
                    onWaitTimeConfirmed = viewModel::onWaitTimeConfirmed,
                    onGPSAccuracyClicked = viewModel::onGPSAccuracyClicked,
                    onSurgeClicked = viewModel::onSurgeClicked,
                    onAddFeesClicked = viewModel::onAddFeesClicked,
                    onDismissDialog = viewModel::onDismissDialog,
                )
            },
            scaffoldState = scaffoldState,
            sheetPeekHeight = uiState.bottomSheetPeekHeight.dp,
            sheetSwipeEnabled = true,
        ) { innerPadding ->
            if (uiState.isShowingNavigationMap) {
                // The fragment receives the shared clear flag and the scaffold padding, so it sits
                // above the peeking sheet.
                SupportNavigationFragmentInCompose(navigationViewModel, shouldClearNavigation, innerPadding)
            } else {
                // Waypoints come from the navigation view model's place history. The tracked
                // locations and the route come from the ride state.
                RidingGoogleMap(
                    initialLocation = location,
                    waypoints = navigationViewModel.getPlaceHistoryItems(),
                    locationList = uiState.locationList,
                    route = uiState.route,
                    padding = innerPadding,
                )
            }
        }
    }
}
