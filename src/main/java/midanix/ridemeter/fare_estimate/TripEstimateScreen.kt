/*
 * Lets the user pick a pick-up and a drop-off through the Places autocomplete activity, then ask
 * the view model for a fare estimate or a QR code. Tapping a row stores which row is being filled
 * and then launches the autocomplete intent. When the activity returns a place,
 * fetchAndSelectPlace resolves it in a coroutine and hands it back with the stored tag, which
 * sends it to the origin or the destination setter. The view model's place and loading flows then
 * drive the row labels, the clear buttons and which buttons are enabled.
 */
package midanix.ridemeter.fare_estimate

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.widget.PlaceAutocompleteActivity
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.AutocompleteConfig
import midanix.ridemeter.screens.base.buildPlaceAutocompleteIntent
import midanix.ridemeter.screens.base.fetchAndSelectPlace

/**
 * These are the values kept in autocompleteTag. The result callback only checks for ORIGIN_TAG, so
 * any other tag fills the destination.
 */
private const val ORIGIN_TAG = "origin"
private const val DESTINATION_TAG = "destination"

/**
 * The trip estimate search: pick-up and drop-off picked through Places autocomplete, then an
 * estimate of the fare, or a QR code the rider scans to enter the destination. An unset pick-up
 * is the current location.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripEstimateScreen(viewModel: TripEstimateSearchViewModel) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a place fetch that is still running is cancelled
    // when the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    val originPlace by viewModel.originPlace.collectAsState()
    val destinationPlace by viewModel.destinationPlace.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // While set, each flag disables its own button and swaps that button's label for a spinner.
    val isGeneratingQRCode by viewModel.isGeneratingQRCode.collectAsState()

    // The default fields carry the id, name and coordinates the view model needs.
    val autocompleteConfig = remember { mutableStateOf(AutocompleteConfig()) }
    // Which of the two rows the open search fills.
    val autocompleteTag = remember { mutableStateOf(DESTINATION_TAG) }
    // A cancelled search, or a result without data, is dropped and leaves both places as they
    // were.
    val autocompleteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == PlaceAutocompleteActivity.RESULT_OK && data != null) {
            coroutineScope.launch {
                // The place is fetched with the remembered config, and the tag passed along
                // decides which view model setter the callback calls.
                fetchAndSelectPlace(context, data, autocompleteConfig, { place, tag ->
                    if (tag == ORIGIN_TAG) viewModel.setOriginLocation(place) else viewModel.setDestinationLocation(place)
                }, autocompleteTag)
            }
        }
    }
    // Places is initialized with the app context and the Maps key only if it isn't already. The
    // tag is set before the launch because the result callback reads it.
    val searchPlace = { tag: String ->
        if (!Places.isInitialized()) {
            // This enables the new Places API for the client.
            Places.initializeWithNewPlacesApiEnabled(context.applicationContext, context.getString(R.string.google_maps_api_key))
        }
        autocompleteTag.value = tag
        autocompleteLauncher.launch(buildPlaceAutocompleteIntent(context, autocompleteConfig.value.locationBounds))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.trip_estimate)) },
                navigationIcon = {
                    IconButton(onClick = { viewModel.onBackPressed() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.navigate_up))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no origin, this row shows the current-location text and no clear button.
            ListItem(
                modifier = Modifier.clickable { searchPlace(ORIGIN_TAG) },
                overlineContent = { Text(text = stringResource(R.string.pick_up)) },
                headlineContent = { Text(text = originPlace?.displayName ?: stringResource(R.string.current_location)) },
                leadingContent = { Icon(Icons.Default.Place, contentDescription = null) },
                trailingContent = {
                    if (originPlace != null) {
                        IconButton(onClick = { viewModel.clearOriginLocation() }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
            )
            // The destination row has no fallback place; until one is picked, it prompts for a
            // search.
            ListItem(
                modifier = Modifier.clickable { searchPlace(DESTINATION_TAG) },
                overlineContent = { Text(text = stringResource(R.string.drop_off_destination)) },
                headlineContent = {
                    Text(text = destinationPlace?.displayName ?: stringResource(R.string.search_for_address_or_location))
                },
                leadingContent = { Icon(Icons.Default.Place, contentDescription = null) },
                trailingContent = {
                    if (destinationPlace != null) {
                        IconButton(onClick = { viewModel.clearDestinationLocation() }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
            )
            // The button needs a destination but no origin. It stays off while an estimate loads,
            // so a second tap can't start another request.
            Button(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                enabled = destinationPlace != null && !isLoading,
                onClick = { viewModel.estimateFare() },
            ) {
                // The 20 dp spinner takes the label's place while loading.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                } else {
                    Text(text = stringResource(R.string.estimate_and_plan_trip))
                }
            }
            // This button needs no place at all; only a QR code that is still being generated
            // disables it.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                enabled = !isGeneratingQRCode,
                onClick = { viewModel.onQrCodeClicked() },
            ) {
                if (isGeneratingQRCode) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                } else {
                    // The icon and the label sit side by side, 8 dp apart.
                    Icon(Icons.Default.QrCode, contentDescription = null)
                    Text(text = stringResource(R.string.qr_code), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
