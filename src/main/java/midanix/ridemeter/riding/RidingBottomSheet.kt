/*
 * Renders the scrolling body of the ride-in-progress bottom sheet: a caller-supplied header, an
 * optional banner ad, destination and dispatch pick-up rows, a time and distance summary, and one
 * row per fare component. Every money and distance figure arrives as a string that is already
 * formatted, so this code only lays the figures out and routes taps back to the caller through the
 * callback parameters. Some state is read directly from shared singletons: purchase status, user
 * preferences, GPS accuracy and the paused wait interval. Local remembered flags decide which of
 * the surge, wait-time, GPS-accuracy and navigation dialogs are drawn.
 */
package midanix.ridemeter.riding

import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.os.Build
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Toll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleet.incoming_dispatch.DispatchPickUpInfoRow
import midanix.ridemeter.screens.dispatchincoming.NavigationDialog
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.common.composable.BannerAd
import midanix.ridemeter.support.SetGPSAccuracyDialog
import midanix.ridemeter.support.SurgeDialog
import midanix.ridemeter.support.StartWaitTimeFeeDialog
import midanix.ridemeter.support.WaitTimeFeeDialog
import midanix.ridemeter.common.util.Utils

/**
 * Stateless as far as fares go: each cost is displayed exactly as passed in, and `distanceUnit` is
 * a string resource id rather than text. The only state owned here is the set of dialog flags and
 * the navigation app chosen in the picker. Because those flags live in `remember`, they reset
 * whenever this function leaves the composition.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun RidingBottomSheet(
    totalCostString: String,
    surgeMultiplier: Float,
    minuteRateString: String,
    distanceRateString: String,
    distanceUnit: Int,
    baseFare: String,
    distanceString: String,
    distanceCostString: String,
    timeCostString: String,
    feesString: String,
    tollCostString: String,
    waitTimeCost: String,
    timeString: String,
    destinationPlace: ApiService.Place?,
    dispatch: Dispatch?,
    isNavigating: Boolean,
    waitTimeFee: String?,
    confirmNavigationApp: (NavigationApp) -> Unit,
    dismissNavigationDialog: () -> Unit,
    showNavigationDialog: (NavigationDestination) -> Unit,
    onAddFeesClicked: () -> Unit,
    onTollInfoClicked: () -> Unit,
    onShowProScreen: () -> Unit,
    onWaitTimeRowClicked: () -> Unit,
    onWaitTimeDismissed: () -> Unit,
    onWaitTimeConfirmed: () -> Unit,
    list: List<NavigationApp> = listOf(NavigationApp.METER, NavigationApp.GOOGLE_MAPS, NavigationApp.WAZE), header: @Composable ColumnScope.() -> Unit) {

    val context = LocalContext.current
    // A single `colors` value is shared by every ListItem, so each row is painted with the sheet's
    // own container color.
    val containerColor = BottomSheetDefaults.ContainerColor
    val colors = ListItemDefaults.colors(containerColor = containerColor)
    // Calling `collectAsState()` without an initial value compiles only against a StateFlow, so
    // this always has a current value and recomposes the sheet when the purchase status changes.
    val isAdFree by SubscriptionRepository.getInstance().shouldDisableAdsFlow.collectAsState()
    // A plain read rather than collected state, taken once per composition of this function; the
    // GPS row shows whatever value it holds at that moment.
    val currentGPSAccuracy = midanix.ridemeter.screens.riding.RidingRepository.instance.currentGPSAccuracy

    // Starts as null until the DataStore emits. Until then the threshold below is null and the
    // navigation selection keeps its METER default.
    val userPreferences by DataStoreRepository.getInstance().userPreferencesFlow.collectAsState(initial = null)

    val gpsAccuracyThreshold = userPreferences?.gpsAccuracyThreshold

    val gpsAccuracyEnabled = FirebaseRemoteConfig.getInstance().getBoolean("gps_accuracy_enabled")

    // Derived from the same repository on each composition; it only switches the wait-time row's
    // overline text between the resume and start prompts.
    val isRidePaused = midanix.ridemeter.screens.riding.RidingRepository.instance.currentWaitInterval != null

    var isShowingWaitTimeFeeDialog by remember {
        mutableStateOf(false)
    }

    var isShowingSurgeDialog by remember {
        mutableStateOf(false)
    }

    // Drawn ahead of the Column so it overlays the sheet. It opens from the edit button on the
    // surge row and closes through its own dismiss request.
    if (isShowingSurgeDialog) {
        SurgeDialog(onDismiss = { isShowingSurgeDialog = false })
    }

    var selectedNavigationApp by remember {
        mutableStateOf(NavigationApp.METER)
    }

    // Keyed on the whole preferences object, so every new emission resets the picker to the stored
    // default and overwrites any choice made in the dialog. A stored default of null falls back to
    // METER.
    LaunchedEffect(userPreferences, block = {
        if (userPreferences != null) {
            selectedNavigationApp = userPreferences!!.defaultNavigationApp ?: NavigationApp.METER
        }
    })

    if (isShowingWaitTimeFeeDialog) {
        WaitTimeFeeDialog(onDismiss = { isShowingWaitTimeFeeDialog = false })
    }

    // The caller controls this dialog entirely: it stays up for as long as a non-null fee string
    // is passed, so the confirm and dismiss callbacks must lead the caller to clear it.
    if (waitTimeFee != null) {
        StartWaitTimeFeeDialog(waitTimeFee, { onWaitTimeConfirmed() }, { onWaitTimeDismissed() })
    }

    // Visibility follows `isNavigating`. The lambda that receives an app writes it into
    // `selectedNavigationApp`, and the confirm lambda reports whatever is selected at that moment,
    // not the stored default.
    NavigationDialog(
        isNavigating,
        selectedNavigationApp,
        false,
        { },
        { selectedNavigationApp = it },
        { confirmNavigationApp(selectedNavigationApp) },
        { dismissNavigationDialog() },
        false,
        list
    )

    // Computed once and remembered, so a locale change while this stays composed is not picked up.
    // On API 28 and above, SI counts as metric, and so does any system that is neither US nor UK;
    // a US locale gives false. Older devices always get false.
    val useMetric = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val measurementSystem = LocaleData.getMeasurementSystem(ULocale.getDefault())
            measurementSystem == LocaleData.MeasurementSystem.SI || (measurementSystem != LocaleData.MeasurementSystem.US &&
                    measurementSystem != LocaleData.MeasurementSystem.UK)
        } else {
            false
        }
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header runs inside this scrolling Column, so it scrolls together with the rows
        // beneath it.
        header()
        if (!isAdFree) {
            BannerAd("ca-app-pub-0000000000000000/0000000000")
        }

        destinationPlace?.let {
            // The row is emitted only when coordinates exist. The `checkNotNull` in the click
            // lambda is still required because a property read inside a lambda can't be
            // smart-cast, and this outer check keeps it from throwing.
            if (it.latLng != null) {
                ListItem(
                    headlineContent = { Text(it.description) },
                    modifier = Modifier.clickable { showNavigationDialog(NavigationDestination(checkNotNull(it.latLng), it.place_id)) },
                    supportingContent = { Text("Destination") },
                    leadingContent = {
                        Icon(
                            Icons.Default.Place,
                            contentDescription = null
                        )
                    },
                    colors = colors
                )
            }
        }
        // The locale-derived `useMetric` is passed down so the pick-up row's units match the
        // device convention rather than the trip's `distanceUnit`.
        dispatch?.let {
            val location = it.dispatch_location
            val destination = NavigationDestination(ApiService.LatLng(location.dispatch_location.lat, location.dispatch_location.lon), location.place_id)
            DispatchPickUpInfoRow(Modifier.clickable { showNavigationDialog(destination) }, it, useMetric, containerColor)
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        // `IntrinsicSize.Min` makes the row as tall as its taller half, which lets the
        // VerticalDivider between the two columns fill the full height instead of collapsing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ListItem(
                    headlineContent = { Text(text = timeString) },
                    trailingContent = {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(text = minuteRateString, fontSize = 16.sp)
                            Text(text = stringResource(id = R.string.per_minute), fontSize = 12.sp)
                        }
                    },
                    colors = colors
                )
            }
            VerticalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ListItem(
                    headlineContent = { Text(text = distanceString) },
                    trailingContent = {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(text = distanceRateString, fontSize = 16.sp)
                            // `distanceUnit` is resolved here as a resource id, so passing
                            // anything that is not a valid string id fails at this call.
                            Text(text = context.getString(distanceUnit), fontSize = 12.sp)
                        }
                    },
                    colors = colors
                )
            }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        // Declared inside the Column, so this flag is remembered by its position within the
        // Column's content.
        var isShowingGPSAccuracyDialog by remember { mutableStateOf(false) }

        if (isShowingGPSAccuracyDialog) {
            SetGPSAccuracyDialog(
                { isShowingGPSAccuracyDialog = false },
                { onShowProScreen() }
            )
        }
        // Hidden unless both an accuracy reading exists and the remote-config flag is on. A
        // missing threshold is shown and compared as 0. For example, accuracy 12 with threshold 20
        // shows "12 / 20" with GpsFixed, while accuracy 12 with no threshold shows "12 / 0" with
        // GpsOff.
        if (currentGPSAccuracy != null && gpsAccuracyEnabled) {
            ListItem(
                headlineContent = { Text("GPS accuracy") },
                modifier = Modifier.clickable {
                    // The row click and the trailing icon button both open the same dialog.
                    isShowingGPSAccuracyDialog = true
                },
                supportingContent = { Text(text = "$currentGPSAccuracy / ${gpsAccuracyThreshold ?: 0}") },
                leadingContent = {
                    Icon(
                        if (currentGPSAccuracy <= (gpsAccuracyThreshold ?: 0)) {
                            Icons.Default.GpsFixed
                        } else {
                            Icons.Default.GpsOff
                        },
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                },
                trailingContent = {
                    IconButton(onClick = { isShowingGPSAccuracyDialog = true }) {
                        Icon(
                            Icons.Default.GpsFixed,
                            contentDescription = null
                        )
                    }
                },
                colors = colors
            )
        }
        // Re-formatted on every composition straight from the float parameter; editing goes
        // through SetSurgeDialog, not through this value.
        val surgeMultiplierString = Utils.format2Decimals(surgeMultiplier)
        ListItem(
            headlineContent = { Text("Surge multiplier") },
            supportingContent = { Text(text = surgeMultiplierString) },
            leadingContent = {
                Icon(
                    Icons.Default.Bolt,
                    contentDescription = null
                )
            },
            trailingContent = {
                IconButton(onClick = { isShowingSurgeDialog = true }) {
                    Icon(
                        Icons.Default.Edit,
                        contentDescription = null
                    )
                }
            },
            colors = colors
        )
        // The base, distance, time, fee and toll rows below simply echo the caller's strings; none
        // of them is summed or checked here.
        ListItem(
            headlineContent = { Text("Base fare") },
            supportingContent = { Text(text = baseFare) },
            leadingContent = { Icon(Icons.Default.AttachMoney, contentDescription = null) },
            colors = colors
        )
        ListItem(
            headlineContent = { Text("Distance") },
            supportingContent = { Text(text = distanceCostString) },
            leadingContent = { Icon(Icons.Default.Straighten, contentDescription = null) },
            colors = colors
        )
        ListItem(
            headlineContent = { Text("Time") },
            supportingContent = { Text(text = timeCostString) },
            leadingContent = { Icon(Icons.Default.Timer, contentDescription = null) },
            colors = colors
        )
        ListItem(
            headlineContent = { Text("Fees") },
            supportingContent = { Text(text = feesString) },
            leadingContent = { Icon(Icons.Default.Receipt, contentDescription = null) },
            trailingContent = {
                TextButton(onClick = { onAddFeesClicked() }) {
                    Text("Add fees")
                }
            }, colors = colors
        )
        ListItem(headlineContent = { Text("Tolls") },
            supportingContent = { Text(text = tollCostString) },
            leadingContent = { Icon(Icons.Default.Toll, contentDescription = null) },
            trailingContent = {
                IconButton(onClick = { onTollInfoClicked() }) {
                    Icon(
                        Icons.Default.Info,
                        contentDescription = null
                    )
                }
            },
            colors = colors
        )
        // Long press explains the wait time fee, a plain click starts or resumes waiting
        val waitTimeModifier = Modifier.combinedClickable(
            onLongClick = {
                isShowingWaitTimeFeeDialog = true
            },
            onClick = {
                onWaitTimeRowClicked()
            }
        )

        // Clicks arrive through `waitTimeModifier`. The overline tells the driver what a tap will
        // do, based on `isRidePaused`, while `waitTimeCost` shows the amount accrued so far.
        ListItem(
            headlineContent = { Text("Wait time") },
            modifier = waitTimeModifier,
            overlineContent = { if (isRidePaused) Text(text = stringResource(id = R.string.click_to_resume_trip)) else Text(text = stringResource(id = R.string.click_to_start_wait_time)) },
            supportingContent = {
                Text(text = waitTimeCost)
            },
            leadingContent = { Icon(Icons.Default.HourglassEmpty, contentDescription = null) },
            trailingContent = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
            colors = colors
        )
    }
}
