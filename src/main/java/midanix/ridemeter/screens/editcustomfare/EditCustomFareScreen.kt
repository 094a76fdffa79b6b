/*
 * Renders the edit form for one custom fare, backed by a view model built from the given Fare.
 * BaseView hosts the screen: it passes state to the top bar, which shows the title, a back icon
 * and the delete and save buttons, and to the success content. That content lays out the fare
 * name, price fields, distance tiers, tax rate, options and fee items in one scrolling column.
 * Each widget is drawn from a state object the view model supplies; only adding a distance tier
 * calls the model directly. The tier section also reads the subscription flag and hides tier
 * creation when it is off.
 */
package midanix.ridemeter.screens.editcustomfare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.models.Fare
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonFromState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.BackNavigationIcon

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditCustomFareScreen(
    fareDetails: Fare,
    navHostController: NavHostController
) {
    // The factory passes fareDetails into the view model only when it is first created;
    // viewModel() returns the existing instance for the current ViewModelStoreOwner on later
    // recompositions, so a different fareDetails passed afterwards is not applied.
    val model: EditCustomFareViewModel = viewModel(
        factory = EditCustomFareViewModel.Factory(fareDetails)
    )

    BaseView(
        testTag = "edit_custom_fare_screen",
        viewModel = model,
        navController = navHostController,
        topBar = { state ->
            val behavior = TopAppBarDefaults.pinnedScrollBehavior()
            TopAppBar(
                title = { Text(state.title.resolve()) },
                navigationIcon = { BackNavigationIcon(model) },
                actions = {
                    IconButtonFromState(state.deleteButton)
                    IconButtonFromState(state.saveButton)
                },
                scrollBehavior = behavior
            )
        },
        successContent = { uiState ->
            Column(
                modifier = Modifier
                    .padding(
                        horizontal = 16.dp
                    )
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TextFieldFromState(uiState.fareNameField)

                Text(
                    modifier = Modifier.padding(top = 32.dp),
                    text = stringResource(R.string.pricing),
                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                )

                uiState.priceFields.forEach {
                    TextFieldFromState(it)
                }

                // Remembering the bound reference, keyed on the model, keeps one lambda instance
                // across recompositions, so DistanceTiersSection receives an unchanged parameter
                // instead of a new function each time.
                val onAddTier = remember(model) { model::onAddDistanceTierClicked }
                DistanceTiersSection(
                    state = uiState,
                    onAddTierClicked = onAddTier
                )

                // copy gives this one field extra top spacing without changing the state object
                // held by the view model.
                TextFieldFromState(
                    uiState.taxRateField.copy(
                        modifier = Modifier.padding(top = 16.dp)
                    )
                )

                Text(
                    modifier = Modifier.padding(top = 32.dp),
                    text = stringResource(R.string.options),
                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                )
                uiState.optionItems.forEach {
                    ListItemFromState(it)
                }

                Text(
                    modifier = Modifier.padding(top = 32.dp),
                    text = stringResource(R.string.custom_fees),
                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                )
                uiState.feeLineItems.forEach {
                    ListItemFromState(it)
                }
                // The manage-fees entry is always drawn last, after however many fee items there
                // are, including none.
                ListItemFromState(uiState.manageFeesItem)
            }
        }
    )
}

/**
 * The three conditions give these cases: without Meter Pro, the required-subscription notice shows
 * and any existing tiers are still listed, but no hint and no add button appear. With Meter Pro
 * and zero tiers, the hint and add button show. With Meter Pro and tiers, the rows and add button
 * show.
 */
@Composable
private fun DistanceTiersSection(
    state: EditCustomFareUiState,
    onAddTierClicked: () -> Unit
) {
    // collectAsState on this StateFlow reads its current value at once and recomposes the section
    // whenever the subscription flag changes, so the add button appears or disappears without
    // leaving the screen.
    val isMeterProEnabled by SubscriptionRepository.getInstance()
        .isMeterProEnabled
        .collectAsState()

    val tiers = state.distanceTiers
    if (!isMeterProEnabled) {
        Text(
            modifier = Modifier.padding(top = 8.dp),
            text = stringResource(R.string.meter_pro_required_distance_tier),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
    }
    tiers.forEach { tier ->
        DistanceTierRow(ui = tier)
    }
    if (tiers.isEmpty() && isMeterProEnabled) {
        Text(
            modifier = Modifier.padding(top = 8.dp),
            text = stringResource(R.string.distance_tiers_hint),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
    }
    if (isMeterProEnabled) {
        TextButton(
            modifier = Modifier.padding(top = 8.dp),
            onClick = onAddTierClicked
        ) {
            Text(text = "+ Add tier")
        }
    }
}

/**
 * Lays out one tier as the threshold field and rate field side by side, followed by that tier's
 * delete button.
 */
@Composable
private fun DistanceTierRow(ui: DistanceTierUi) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both wrappers use weight(1f), so after the 8 dp spacer and delete button are measured
        // the two fields split the remaining width equally; on a 360 dp row with a 48 dp button
        // each gets 152 dp.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextFieldFromState(ui.thresholdField)
        }
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextFieldFromState(ui.rateField)
        }
        IconButtonFromState(ui.deleteButton)
    }
}
