/*
 * Shows the user's ride history as a scrollable CSV table and lets them share it as a file. The
 * view model supplies the CSV text and the trip list as flows. Once a non-empty trip list arrives,
 * the screen passes it back through onTripListReady. The view model then sends one-off view
 * effects, which the screen turns into a share chooser, a move to the subscription screen, or a
 * back-stack pop. The table comes from splitting the CSV text into lines and then on commas.
 */
package midanix.ridemeter.export_csv

import android.app.Application
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.export_csv.ExportCsvViewModel.ViewEffects

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ExportCSVScreen(
    navHostController: NavHostController
) {
    val vm: ExportCsvViewModel = viewModel(factory = ExportCsvViewModel.Factory(LocalContext.current.applicationContext as Application))
    val context = LocalContext.current
    // With enterAlwaysScrollBehavior, the top bar collapses as the content scrolls up and comes
    // back on any downward scroll. It only reacts because the Scaffold's nestedScroll modifier
    // passes its connection scroll events.
    val topAppBarScrollState = TopAppBarDefaults.enterAlwaysScrollBehavior()

    // The value stays null until the flow emits. CsvTable then gets an empty string, and parseCsv
    // turns that into one row holding a single empty cell.
    val csvString = vm.csvString.collectAsState(initial = null).value
    // Both values collect the same flow. This one keys the LaunchedEffect below, and tripList
    // decides whether the share action is shown.
    val tripListReady = vm.trips.collectAsState(initial = emptyList()).value
    val tripList = vm.trips.collectAsState(initial = emptyList()).value

    // The effect restarts each time a different list value is collected. The emptiness check skips
    // the initial emptyList, so onTripListReady only ever receives actual trips.
    LaunchedEffect(tripListReady) {
        if (tripListReady.isNotEmpty()) {
            vm.onTripListReady(context, tripListReady)
        }
    }

    // Keying on Unit launches the collector once and keeps it for as long as this composable stays
    // in composition. Every view effect is handled by this one loop.
    LaunchedEffect(Unit) {
        vm.loadTrips()
        vm.viewEffects.collect { event ->
            when (event) {
                is ViewEffects.ShareCSVFile -> {
                    // The authority must match a FileProvider the app declares, or getUriForFile
                    // throws IllegalArgumentException. The file must also sit under one of that
                    // provider's configured paths.
                    val uri = FileProvider.getUriForFile(context, "midanix.ridemeter.fileprovider", event.file)
                    val shareIntent = Intent().apply {
                        // The grant flags let the app the user picks open the content URI. Without
                        // them it has no access to a file in this app's private storage.
                        flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_rides_csv)))
                }
                // The toast explains why the screen is changing before the user is taken to the
                // subscription screen.
                ViewEffects.NavigateToMeterProUpgradeScreen -> {
                    Toast.makeText(context, R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
                    navHostController.navigate(route = ManageSubscriptionScreenRoute)
                }

                ViewEffects.GoBack -> {
                    navHostController.popBackStack()
                }
            }
        }
    }

    Scaffold(
        modifier = Modifier.nestedScroll(topAppBarScrollState.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Export Rides to CSV"
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = { vm.onBackPressed() },
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = ""
                        )
                    }
                },
                actions = {
                    val exportHistoryDescriptionResource = R.string.export_history

                    if (tripList.isNotEmpty()) {
                        // The share action is only composed once trips exist, so exporting an
                        // empty history is not offered.
                        IconButton(
                            onClick = {
                                vm.onExportHistoryClicked(context)
                            },
                        ) {
                            Icon(
                                Icons.Default.Share,
                                contentDescription = stringResource(exportHistoryDescriptionResource),
                            )
                        }
                    }
                },
                scrollBehavior = topAppBarScrollState,
            )
        }
    ) { padding ->
        CsvTable(csvString.orEmpty(), padding)
    }
}

/**
 * The outer Row scrolls horizontally and the LazyColumn scrolls vertically, so wide rows and long
 * histories can both be reached. Row 0 is styled as a header in bold with onSurfaceVariant text.
 */
@Composable
fun CsvTable(csvString: String, padding: PaddingValues) {
    val rows = parseCsv(csvString)

    Row(
        modifier = Modifier
            .fillMaxSize()
            .horizontalScroll(rememberScrollState())
            .padding(padding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight()
        ) {
            // Rows alternate backgrounds by index parity. Rows 0, 2 and 4 get surfaceVariant and
            // rows 1 and 3 get surface.
            itemsIndexed(rows) { rowIndex, rowData ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            if (rowIndex % 2 == 0)
                                MaterialTheme.colorScheme.surfaceVariant
                            else
                                MaterialTheme.colorScheme.surface
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each cell is as wide as its own text plus 8dp of padding on each side. Cells
                    // in different rows line up only when their texts have similar widths.
                    rowData.forEach { cell ->
                        Text(
                            text = cell,
                            modifier = Modifier
                                .padding(8.dp),
                            color = if (rowIndex == 0)
                                MaterialTheme.colorScheme.onSurfaceVariant
                            else
                                MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (rowIndex == 0) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
    }
}

/**
 * lines() splits on \n, \r\n or \r, and each line is then split on every comma. For example,
 * "Date,Fare\n1/2,5.00\n" gives [["Date","Fare"],["1/2","5.00"],[""]]. The trailing newline adds a
 * final row with one empty cell, and a comma inside a quoted field still separates cells.
 */
fun parseCsv(csv: String): List<List<String>> {
    return csv.lines().map { line ->
        line.split(",")
    }
}
