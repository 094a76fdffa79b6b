/*
 * Shows the fleet onboarding screen: a map fills the background and a bottom sheet holds the fleet
 * actions and value-proposition items taken from the view model's UI state. Welcome and join-fleet
 * dialogs appear over both when the state flags them. The map asks for the device's last known
 * location, centres on it and scatters three placeholder markers around it. A repeating effect
 * then nudges each marker by its own velocity so they drift across the map. While the screen is in
 * composition the Intercom launcher is shown, and it is hidden again when the screen leaves.
 */
package midanix.ridemeter.screens.fleetnewuserexperience

import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import io.intercom.android.sdk.Intercom
import kotlinx.coroutines.delay
import kotlin.random.Random
import kotlin.ranges.random
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState
import midanix.ridemeter.screens.fleetmap.AvatarCircle
import midanix.ridemeter.screens.fleetwelcomedialog.FleetWelcomeDialog
import midanix.ridemeter.screens.joinfleet.JoinFleetDialog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FleetNewUserExperienceScreen(navHostController: NavHostController) {
    val fleetNewUserExperienceViewModel: FleetNewUserExperienceViewModel =
        viewModel(factory = FleetNewUserExperienceViewModel.Factory())

    // Keyed on Unit, so the launcher is shown once on entry, and onDispose hides it when this
    // composable leaves composition, for example after navigating away.
    DisposableEffect(Unit) {
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE)
        onDispose {
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
        }
    }

    BaseView(
        testTag = "fleet_new_user_experience_screen",
        viewModel = fleetNewUserExperienceViewModel,
        navController = navHostController
    ) { uiState ->
        // Map as content, fleet info in the sheet
        BottomSheetScaffold(
            sheetContent = { FleetInfoSheet(uiState) },
            sheetPeekHeight = 250.dp,
            sheetContainerColor = MaterialTheme.colorScheme.surface,
        ) {
            // The sheet peeks at 250dp, which matches the map's bottom content padding, so the map
            // centre and controls stay above the peeked sheet.
            MapView()
        }

        // Show dialogs as overlays
        if (uiState.isWelcomeDialogVisible) {
            // A remembered no-op keeps the same lambda instance across recompositions, so
            // dismissing the welcome dialog changes nothing here.
            val onDismiss = remember { { } }
            // Clears the welcome flag in the view model before popping the back stack, so the
            // state no longer asks for the dialog if this screen is shown again.
            val onJoinFleetClicked: () -> Unit = remember(fleetNewUserExperienceViewModel, navHostController) {
                {
                    fleetNewUserExperienceViewModel.dismissWelcomeDialog()
                    navHostController.popBackStack()
                }
            }
            FleetWelcomeDialog(navHostController, onDismiss, onJoinFleetClicked)
        }

        if (uiState.isJoinFleetDialogVisible) {
            // Both callbacks end in dismissJoinFleetDialog, one as a method reference and one as a
            // lambda, and are remembered per view model so their identity stays stable.
            val onDismissRequestRef = remember(fleetNewUserExperienceViewModel) {
                fleetNewUserExperienceViewModel::dismissJoinFleetDialog
            }

            val onDismissRef = remember(fleetNewUserExperienceViewModel) {
                { fleetNewUserExperienceViewModel.dismissJoinFleetDialog() }
            }
            JoinFleetDialog(onDismissRequestRef, onDismissRef, navHostController)
        }
    }
}

@Composable
fun MapView() {
    // Persist the camera position state across navigation
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        // The Saver lets the camera position survive configuration changes and return from the
        // back stack.
        CameraPositionState()
    }
    val currentLocation = remember { mutableStateOf<LatLng?>(null) }
    val markerData = remember { mutableStateOf<List<PreviewMapRegion>>(emptyList()) }
    
    val context = LocalContext.current

    // Function to generate random characters
    fun generateRandomCharacters(): String {
        // Yields two uppercase letters separated by a space, such as "Q R", which the marker
        // avatar receives as its name.
        return "${('A'..'Z').random()} ${('A'..'Z').random()}"
    }

    // Function to create a new list of PreviewMapRegion with updated positions
    fun updateMapRegions(regions: List<PreviewMapRegion>): List<PreviewMapRegion> {
        return regions.map { region ->
            val newLat = region.location.latitude + region.velocity.latitude
            val newLng = region.location.longitude + region.velocity.longitude
            // nextInt returns a whole number, so the test holds only when it returns 0, giving a
            // new random velocity on about 1 tick in 100.
            val newVelocity = if (Random.nextInt(0, 100) < 0.05) {
                // Generate random values between -0.0001 and 0.0001
                LatLng(
                    Random.nextDouble(-0.0001, 0.0001),
                    Random.nextDouble(-0.0001, 0.0001)
                )
            } else {
                region.velocity
            }

            region.copy(
                location = LatLng(newLat, newLng),
                velocity = newVelocity
            )
        }
    }

    // Trigger camera update when location changes
    LaunchedEffect(currentLocation.value) {
        // Runs again whenever a new location is set. A null location, either the start value or no
        // fix, leaves the camera and markers untouched.
        currentLocation.value?.let { location ->
            cameraPositionState.position = CameraPosition.fromLatLngZoom(location, 10f)

            // Generate 3 random PreviewMapRegion items around the location
            markerData.value = (0..2).map {
                // One offset is added to both latitude and longitude, so each marker lies on the
                // diagonal through the location, at most 0.05 degrees away on each axis.
                val offset = Random.nextDouble(-0.05, 0.05)
                PreviewMapRegion(
                    generateRandomCharacters(),
                    LatLng(
                        location.latitude + offset,
                        location.longitude + offset
                    ),
                    LatLng(
                        Random.nextDouble(-0.0001, 0.0001),
                        Random.nextDouble(-0.0001, 0.0001)
                    )
                )
            }
        }
    }

    // Update regions positions periodically
    LaunchedEffect(markerData.value) {
        while (true) {
            // Keyed on the list it writes, so each assignment gives a new key, and recomposition
            // cancels and relaunches this effect. Positions therefore advance about once per key
            // change. The 17 ms delay paces updates near 60 per second.
            markerData.value = updateMapRegions(markerData.value)
            delay(17)
        }
    }

    // Fetch user's location
    LaunchedEffect(Unit) {
        // Either fine or coarse permission is enough. If both are denied nothing is fetched, and
        // the map keeps its saved or default camera without markers.
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            // lastLocation can succeed with a null result when no recent fix exists. That case is
            // skipped, and no retry follows.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                location?.let {
                    currentLocation.value = LatLng(it.latitude, it.longitude)
                }
            }
        }
    }

    // Map UI
    GoogleMap(
        cameraPositionState = cameraPositionState,
        contentPadding = PaddingValues(
            bottom = 250.dp
        ),
    ) {
        // Loop over marker data and recompose or update when marker data changes
        markerData.value.forEach { regionData ->
            Log.d("MapView", "Adding marker for $regionData")
            // The loop gives no keys, so each MapMarker call site, and its remembered state, is
            // bound to a list index rather than to a region.
            MapMarker(regionData) // This will recompose when markerData changes
        }
    }
}

@Composable
private fun MapMarker(region: PreviewMapRegion) {
    // The MarkerState is created once per call site. Assigning position on every recomposition
    // then moves the existing marker instead of creating a new one.
    val markerState = remember { MarkerState(position = region.location) }
    markerState.position = region.location
    MarkerComposable(
        state = markerState,
        title = region.initials,
        snippet = "Moving marker: ${region.initials}"
    ) {
        MarkerContent(region.initials)
    }
}

@Composable
private fun MarkerContent(
    initials: String,
) {
    // A 38×48dp box in which the pin image fills the whole area and the avatar sits at the top
    // centre.
    Box(
        modifier = Modifier
            .height(48.dp)
            .width(38.dp),
        contentAlignment = Alignment.TopCenter
    ) {

        // FillBounds stretches the pin drawable to the box's exact size, even if its aspect ratio
        // differs.
        Image(
            painter = painterResource(id = R.drawable.map_vector),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        // The 34dp circle, offset 2dp down, leaves 2dp on each side inside the 38dp width. No
        // photo is given and it is marked offline, so only the initials show.
        AvatarCircle(
            name = initials,
            photoUrl = null,
            isOnline = false,
            modifier = Modifier
                .height(34.dp)
                .width(34.dp)
                .offset(
                    x = 0.dp,
                    y = 2.dp,
                )
        )
    }
}

@Composable
private fun FleetInfoSheet(
    state: FleetNewUserExperienceUiState
) {
    // The column scrolls because the sheet can be shorter than its content, especially at the
    // 250dp peek height.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title
        Text(
            text = stringResource(R.string.unlock_technology_for_your_business),
            modifier = Modifier.padding(bottom = 8.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(Modifier.height(8.dp))

        // Each button's label, visibility and action come from the state object, so the order here
        // only sets its placement in the sheet.
        ButtonFromState(
            state.createFleetButton,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )

        Spacer(Modifier.height(8.dp))

        ButtonFromState(
            state.joinFleetButton,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )

        Spacer(Modifier.height(8.dp))

        ButtonFromState(
            state.learnMoreButton,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )

        // Unlike the buttons above it, this one has no spacer before it, so it sits directly under
        // the learn-more button.
        ButtonFromState(
            state.chatWithUsButton,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )

        // The list items are drawn in the order the state provides. An empty list shows only the
        // title and buttons.
        state.valuePropositionListItems.forEach {
            ListItemFromState(
                it,
                modifier = Modifier.padding(
                    start = 16.dp,
                    end = 16.dp,
                    top = 4.dp
                )
            )
        }
    }
}
