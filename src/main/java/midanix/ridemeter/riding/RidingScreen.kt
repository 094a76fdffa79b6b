/*
 * Composes the active-trip screen as a bottom sheet scaffold whose body is either the navigation
 * fragment or a Google map, with floating buttons to set or clear a destination and several
 * dialogs driven by flags on RidingViewModel. Data flows in from the view model's route, location
 * list and total cost flows and from the ads-disable flow, and user actions flow back out as view
 * model calls. One-shot view effects collected from the view model start Places setup, open the
 * autocomplete activity, raise the toll value dialog or navigate to the navigation mode route. The
 * autocomplete result comes back through an activity result launcher that hands the chosen place
 * to the view model. While the screen is in composition, the window keeps the screen on.
 */
package midanix.ridemeter.riding

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Base64
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.collections.firstOrNull
import kotlin.text.substringAfter
import kotlin.text.substringBefore
import midanix.ridemeter.AddFeesToFareScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.NavigationModeScreenRoute
import midanix.ridemeter.NavigationSettingsScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.ads.AdsRepository
import midanix.ridemeter.billing.BillingManager
import midanix.ridemeter.container_views.SupportNavigationFragmentInCompose
import midanix.ridemeter.fleet.incoming_dispatch.pxToDp
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Location
import midanix.ridemeter.repository.SubscriptionRepository

/**
 * Screen for an active trip.
 *
 * Shows either the map or the navigation view, with the trip details in a bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RidingScreen(
    navHostController: NavHostController,
    dispatch: Dispatch?,
    location: Location?
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so dialog flags
    // and trip state survive recomposition.
    val viewModel: RidingViewModel = viewModel()
    // The initial values let the map render before the route and location flows first emit.
    val route = viewModel.route.collectAsState(initial = null).value
    val locationList = viewModel.locationList.collectAsState(initial = emptyList()).value
    val shouldDisableAds by SubscriptionRepository.getInstance().shouldDisableAdsFlow.collectAsState()
    val destinationPlace = viewModel.destinationPlace.collectAsState().value?.toApiPlace()
    val context = LocalContext.current
    // The sheet peek height is chosen in this order: the navigation map wins, then the ads flag.
    // For example, with ads not disabled and the plain map shown, the sheet peeks at 250dp.
    val mapViewPeekHeight: Dp = if (viewModel.isShowingNavigationMap) {
        120.dp
    } else if (shouldDisableAds) {
        200.dp
    } else {
        250.dp
    }
    val uriHandler = LocalUriHandler.current
    // The launcher is registered during composition, so it exists before an OpenPlacesAutocomplete
    // effect launches it. Only RESULT_OK is handled, and a cancelled search leaves the destination
    // unchanged.
    val destinationLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // checkNotNull throws IllegalStateException if an OK result carries no intent
                // data.
                val riding = Autocomplete.getPlaceFromIntent(checkNotNull(result.data))
                viewModel.onDestinationPlaceSelected(riding, context)
            }
        }
    // With the Unit key this runs once each time the screen enters composition, so a later change
    // to the dispatch argument is not passed on.
    LaunchedEffect(Unit) {
        viewModel.setDispatch(dispatch)
    }
    // The cast requires the hosting context to be an AppCompatActivity and throws otherwise. The
    // keep-screen-on flag set here is cleared in onDispose, so it lasts exactly as long as this
    // screen. The ad load and purchase query also run once per entry.
    DisposableEffect(Unit) {
        (context as AppCompatActivity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        AdsRepository.getInstance((context as AppCompatActivity).application).maybeLoadAd()
        BillingManager.instance.queryPurchases(context)
        onDispose {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // The toll text is kept in composition state so that HasTollValue can store it before the
    // dialog flag is raised, and the dialog then has text on its first frame.
    var formattedToll: String? by remember { mutableStateOf(null) }
    LaunchedEffect(Unit) {
        // collect suspends for the whole time the screen is composed and is cancelled when the
        // screen leaves, so effects emitted afterwards are not seen here.
        viewModel.viewEffects.collect { effect ->
            when (effect) {
                is PlacesAutocompleteRequested -> initializePlaces(context)
                is OpenPlacesAutocomplete -> {
                    // The full-screen autocomplete activity returns the fields listed in
                    // placeFields, and its result arrives in destinationLauncher.
                    val intent =
                        Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.FULLSCREEN, placeFields
                        )
                            .build(context)
                    destinationLauncher.launch(intent)
                }
                is HasTollValue -> {
                    formattedToll = effect.formattedToll
                    viewModel.setShowingTollValueDialog(true)
                }
                is OpenNavigation -> navHostController.navigate(NavigationModeScreenRoute)
                is OpenAddFees -> navHostController.navigate(AddFeesToFareScreenRoute(null, effect.fare))
                is OpenProScreen -> navHostController.navigate(ManageSubscriptionScreenRoute)
                else -> {}
            }
        }
    }
    if (viewModel.isShowingTollInfoDialog) {
        // The link is put into the message resource and then located again below, so the same
        // string must be used in both places.
        val tollEstimateLink = "https://help.example/help/pro-features/toll_estimate"
        val text = stringResource(id = R.string.dialog_message_pro_feature_3, tollEstimateLink)
        AlertDialog(onDismissRequest = { viewModel.setShowingTollInfoDialog(false) }, confirmButton = {
            FilledTonalButton(onClick = { viewModel.setShowingTollInfoDialog(false) }) {
                Text(text = stringResource(id = R.string.ok_button))
            }
        }, title = {
            Text(text = stringResource(id = R.string.toll_estimate))
        }, text = {
            val annotatedText = buildAnnotatedString {
                // The message is split around the link, and the link itself is replaced by the
                // styled help-center label. For example, "See L for details" becomes "See ", then
                // the label, then " for details". If the link is missing from the message,
                // substringBefore and substringAfter each return the whole text.
                append(text = text.substringBefore(tollEstimateLink))
                // The URL annotation covers only the styled label, and pop() closes it so the
                // trailing text stays unannotated.
                pushStringAnnotation(tag = "URL", tollEstimateLink)
                withStyle(style = SpanStyle(color = MaterialTheme.colorScheme.secondary,
                    textDecoration = TextDecoration.Underline)) {
                    append(stringResource(id = R.string.help_center_toll_estimate))
                }
                pop()
                append(text = text.substringAfter(tollEstimateLink))
            }
            Text(text = annotatedText, modifier = Modifier.clickable {
                // The click handler sits on the whole Text, so a tap anywhere in the message opens
                // the first URL annotation.
                annotatedText.getStringAnnotations("URL", 0, annotatedText.length).firstOrNull()?.let {
                    uriHandler.openUri(it.item)
                }
            })
        })
    }
    if (viewModel.isShowingTollValueDialog) {
        // The dialog needs both the flag and a stored toll. If the flag is set while formattedToll
        // is null, nothing is shown.
        if (formattedToll != null) {
            AlertDialog(onDismissRequest = { viewModel.setShowingTollValueDialog(false) },
                confirmButton = {
                    FilledTonalButton(onClick = {
                        viewModel.sendRouteTollInfoToService()
                    }) {
                        Text(text = stringResource(id = R.string.dialog_ok_button))
                    }
                }, dismissButton = {
                    TextButton(onClick = { viewModel.setShowingTollValueDialog(false) }) {
                        // The change-currency button only lowers the flag, which closes the dialog
                        // without sending the toll.
                        Text(text = stringResource(id = R.string.change_currency))
                    }
                }, title = {
                    Text(text = stringResource(id = R.string.toll_fee_dialog_message, formattedToll ?: ""))
                }, text = {
                    Text(text = stringResource(id = R.string.toll_fee_dialog_description))
                })
        }
    }
    // In this dialog the confirm button moves on to the end-ride confirmation. The dismiss button
    // closes the dialog and pauses the trip, while tapping outside only toggles the dialog off.
    if (viewModel.pauseOrEndRideDialog) {
        AlertDialog(onDismissRequest = {
            viewModel.apply {
                togglePauseOrEndRideDialog()
            }
        }, confirmButton = {
            FilledTonalButton(onClick = {
                viewModel.onRequestConfirmEndRideDialog()
            }, colors = ButtonDefaults.textButtonColors()) {
                Text(text = stringResource(id = R.string.riding_screen_dialog_end_button_yes))
            }
        }, dismissButton = {
            TextButton(onClick = {
                viewModel.apply {
                    togglePauseOrEndRideDialog()
                    pauseTrip()
                }
            }) {
                Text(text = stringResource(id = R.string.riding_screen_dialog_pause_button_yes))
            }
        }, title = {
            Text(text = stringResource(id = R.string.riding_screen_dialog_pause_or_end_title))
        })
    }
    // Ending a ride needs this second confirmation, and only its confirm button stops the riding
    // service.
    if (viewModel.isEndRideDialogShowing) {
        AlertDialog(onDismissRequest = {
            viewModel.apply {
                dismissEndRideDialog()
            }
        }, confirmButton = {
            FilledTonalButton(onClick = {
                viewModel.stopService(context)
            }) {
                Text(text = stringResource(id = R.string.riding_screen_dialog_end_button_yes))
            }
        }, dismissButton = {
            TextButton(onClick = {
                viewModel.apply {
                    dismissEndRideDialog()
                }
            }) {
                Text(text = stringResource(id = R.string.riding_screen_dialog_dismiss))
            }
        }, title = {
            Text(text = stringResource(id = R.string.riding_screen_dialog_end_title))
        }, text = {
            Text(text = stringResource(id = R.string.riding_screen_dialog_end_message))
        })
    }

    // The back press is intercepted so it opens the end-ride flow instead of leaving the screen.
    BackHandler {
        viewModel.onRequestEndRideDialog(context)
    }
    // skipHiddenState keeps the sheet from being fully hidden, so it always shows at least the
    // peek height.
    val scaffoldState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberStandardBottomSheetState(skipHiddenState = true))
    val totalCostString = viewModel.totalCostString.collectAsState(initial = "").value
    // The wait interval is read from the repository singleton on each composition and passed
    // straight to the sheet content.
    val currentNavigationInterval =
        midanix.ridemeter.screens.riding.RidingRepository.instance.currentWaitInterval
    // The extra offset for the floating buttons applies only when the navigation map is shown and
    // a destination is set.
    val isNavigating: Boolean = viewModel.isShowingNavigationMap &&
            destinationPlace != null
    BottomSheetScaffold(sheetContent = {
        ConfigurationCardContentInBottomSheet(totalCostString,
            viewModel,
            currentNavigationInterval)
    }, scaffoldState = scaffoldState, sheetPeekHeight = mapViewPeekHeight,
        sheetDragHandle = null, sheetSwipeEnabled = true) { innerPadding ->
        val window = (context as AppCompatActivity).window
        val decorView: View = window.decorView
        // rootWindowInsets is null before the decor view is attached, and in that case the status
        // bar height falls back to 0.
        val rootWindowInsets = decorView.rootWindowInsets
        // status bar height in px, read once
        val topPadding: Int = remember {
            // On API 30 and above the status bar inset is read by type. Older versions use the
            // deprecated systemWindowInsetTop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                rootWindowInsets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
            } else {
                @Suppress("DEPRECATION")
                rootWindowInsets?.systemWindowInsetTop ?: 0
            }
        }
        // The map's top padding adds the status bar height, converted from px to dp, to the
        // scaffold's own top padding.
        val mapPadding = PaddingValues(
            // status bar height
            top = innerPadding.calculateTopPadding() + pxToDp(topPadding),
            // Map Padding
            bottom = innerPadding.calculateBottomPadding()
        )
        // For example, with a top padding of 0 and a 24dp status bar, the buttons sit 24dp from
        // the top, or 109dp while navigating.
        val fabOffset: Dp =
            if (isNavigating) innerPadding.calculateTopPadding() + pxToDp(px = topPadding) + 85.dp
            else innerPadding.calculateTopPadding() + pxToDp(px = topPadding)
        // In navigation mode, the navigation fragment fills the body and a settings button sits at
        // the top end.
        if (viewModel.isShowingNavigationMap) {
            SupportNavigationFragmentInCompose(viewModel, mapPadding)
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                FloatingActionButton(onClick = {
                    navHostController.navigate(NavigationSettingsScreenRoute)
                },
                    modifier = Modifier
                        .alpha(0.8f)
                        .padding(horizontal = 16.dp)
                        .padding(top = fabOffset)) {
                    Icon(Icons.Default.Settings, "navigationSettings")
                }
            }
        }
        else {
            // Otherwise the map shows the pickup location, the destination, the recorded locations
            // and the route, using the same padding.
            RidingGoogleMap(
                location = location,
                destinationPlace = destinationPlace,
                locationList = locationList,
                route = route,
                padding = mapPadding
            )
        }
        // The destination button at the top start switches on whether a destination is set. With
        // none it starts the destination flow, and with one it clears it.
        Box(contentAlignment = Alignment.TopStart) {
            if (destinationPlace == null) {
                FloatingActionButton(onClick = {
                    viewModel.onFloatingActionDestinationClicked()
                },
                    modifier = Modifier
                        .alpha(0.8f)
                        .padding(horizontal = 16.dp)
                        .padding(top = fabOffset)) {
                    Icon(Icons.Default.Place, "Destination")
                }
            } else {
                FloatingActionButton(onClick = {
                    viewModel.clearDestinationPlace()
                },
                    modifier = Modifier
                        .alpha(0.8f)
                        .padding(horizontal = 16.dp)
                        .padding(top = fabOffset)) {
                    Icon(Icons.Default.Close, "Destination")
                }
            }
        }
    }
}

/**
 * Runs each time a PlacesAutocompleteRequested effect arrives. It first logs an analytics event
 * with no parameters.
 */
private fun initializePlaces(context: Context) {
    FirebaseAnalytics.getInstance(context).logEvent("places_initialize", null)
    // Base64 flag 0 is DEFAULT decoding, and the decoded bytes become the key string passed to
    // Places.
    val key = String(Base64.decode("QUl6YVN5Q1JiaXlrN2UyY3g3ZGlWVTlCeTR6b0ZaV2xXcjhnN3RV", 0))
    // The application context is passed so the Places SDK does not keep a reference to the
    // activity.
    Places.initializeWithNewPlacesApiEnabled(context.applicationContext, key)
}

/** The fields the place search returns: the ones the view model and the map read. */
private val placeFields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION)
