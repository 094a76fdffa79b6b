/*
 * Renders a component library screen that shows either a scrolling list of component entries or a
 * live example of the selected component, under a top bar whose title follows the selection.
 * Screen state comes from ComponentLibraryViewModel's uiState flow, and BaseView hosts both the
 * top bar and the body. The top bar's back arrow goes to model.onBackNavigation(), while
 * BaseView's own back path calls the onBack callback. The waypoint example keeps its toggle state
 * locally and converts sample waypoints into RouteWaypoint values for WaypointRouteList.
 */
package midanix.ridemeter.screens.componentlibrary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.R
import midanix.ridemeter.RouteWaypoint
import midanix.ridemeter.common.composable.RiderContactRow
import midanix.ridemeter.common.composable.WaypointRouteList
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState

@Composable
fun ComponentLibraryScreen(
    onBack: (() -> Unit)? = {},
    navController: NavController,
    model: ComponentLibraryViewModel = viewModel(factory = ComponentLibraryViewModel.Factory()),
) {
    // This collected state feeds only the top bar title; the body reads the state that BaseView
    // hands to its content lambda.
    val uiState by model.uiState.collectAsState()
    // The title falls back to R.string.component_library when no component is selected. If onBack
    // is null, BaseView's back navigation does nothing.
    BaseView(
        testTag = "component_library_screen",
        viewModel = model,
        navController = navController,
        onNavigateBack = { onBack?.invoke() },
        topBar = {
            val title = uiState.selectedComponent?.titleRes?.let { stringResource(it) }
                ?: stringResource(R.string.component_library)
            ComponentLibraryTopBar(title, onBack = { model.onBackNavigation() })
        },
    ) { state ->
        // A selected component shows its example, otherwise the list of components
        val selectedComponent = state.selectedComponent
        // Copying into a local val lets Kotlin smart-cast it to non-null for
        // ComponentExampleContent.
        if (selectedComponent != null) {
            ComponentExampleContent(selectedComponent)
        } else {
            ComponentLibrarySuccessContent(state)
        }
    }
}

@Composable
internal fun ComponentLibrarySuccessContent(uiState: ComponentLibraryUiState) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
    ) {
        // No key is given, so list entries are identified by their position.
        items(uiState.componentListItems) { listItemState ->
            ListItemFromState(listItemState)
        }
    }
}

@Composable
internal fun ComponentExampleContent(example: ComponentExample) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // RiderContactRow gets the sample name and two empty lambdas, so its actions do nothing in
        // this preview.
        when (val data = example.dummyData) {
            is ComponentDummyData.RiderContactData -> RiderContactRow(data.name, {}, {})
            is ComponentDummyData.WaypointRouteData -> WaypointRouteConnectorExample(data)
        }
    }
}

@Composable
private fun WaypointRouteConnectorExample(data: ComponentDummyData.WaypointRouteData) {
    // remember keeps the toggle across recompositions, but it resets to false when this example
    // leaves the composition.
    var showWithIntermediate by remember { mutableStateOf(false) }

    val currentWaypoints =
        run {
            // toMutableList makes a new list, so the insert below never changes
            // data.baseWaypoints.
            val list = data.baseWaypoints.toMutableList()
            if (showWithIntermediate) {
                // Index 1 puts the intermediate stop right after the first base waypoint, so
                // [pickup, dropoff] becomes [pickup, intermediate, dropoff]. This needs at least
                // one base waypoint, because add(1, …) on an empty list throws.
                list.add(1, data.intermediateWaypoint)
            }
            // map is inline, so the composable stringResource call is allowed inside its lambda.
            // Each waypoint's titleRes becomes its displayed title.
            list.map { it.toRouteWaypoint(stringResource(it.titleRes)) }
        }

    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.trip_waypoints_title),
            style = MaterialTheme.typography.titleLarge
        )

        WaypointRouteList(currentWaypoints)

        // Flipping the switch writes showWithIntermediate, which triggers a recomposition that
        // rebuilds currentWaypoints with or without the extra stop.
        RowWithToggle(
            title = stringResource(R.string.component_library_show_with_intermediate_stop),
            checked = showWithIntermediate,
            onCheckedChange = { showWithIntermediate = it }
        )
    }
}

@Composable
private fun RowWithToggle(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .padding(top = 16.dp)
    ) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ComponentLibraryTopBar(
    title: String,
    onBack: () -> Unit,
) {
    TopAppBar(
        title = {
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // R.string.back gives the icon a content description for accessibility services.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
            }
        },
    )
}

/**
 * Converts the sample waypoint into the app's RouteWaypoint, copying each field and mapping the
 * type enum one to one. Because the when is used as an expression it must be exhaustive, so these
 * three branches cover every ComponentRouteWaypoint.WaypointType constant.
 */
private fun ComponentRouteWaypoint.toRouteWaypoint(title: String): RouteWaypoint =
    RouteWaypoint(
        title = title,
        name = name,
        address = address,
        latitude = latitude,
        longitude = longitude,
        placeId = placeId,
        type =
            when (type) {
                ComponentRouteWaypoint.WaypointType.PICKUP -> RouteWaypoint.WaypointType.PICKUP
                ComponentRouteWaypoint.WaypointType.INTERMEDIATE -> RouteWaypoint.WaypointType.INTERMEDIATE
                ComponentRouteWaypoint.WaypointType.DROPOFF -> RouteWaypoint.WaypointType.DROPOFF
            },
    )
