/*
 * Shows a screen where the user either joins an existing fleet by entering a code or creates a new
 * one, and can be asked to upgrade their plan. The public FleetScreen reads each state flow of
 * CreateFleetViewModel and passes plain values and method references to the private FleetScreen
 * overload, which draws no state of its own. That overload shows a full-screen spinner or
 * CreateFleetForm inside a Scaffold, and adds an AlertDialog when the upgrade flag is set. The
 * join-code text is fully controlled: each edit goes up through setJoinCodeInputValue and only
 * appears once the view model emits it back as joinCodeInputValue.
 */
package midanix.ridemeter.fleet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * Stateless form. The caller owns the typed code, both loading flags and the enabled flag, so this
 * function only turns them into UI and forwards clicks.
 */
@Composable
fun CreateFleetForm(
    isCreateFleetLoading: Boolean,
    isJoinFleetLoading: Boolean,
    padding: PaddingValues,
    onFormSubmitClicked: () -> Unit,
    onJoinFleetButtonClicked: () -> Unit,
    joinCodeInputValue: String,
    setJoinCodeInputValue: (String) -> Unit,
    isJoinFleetButtonEnabled: Boolean
) {
    // Only the Scaffold's top and bottom insets are applied, while the sides get a fixed 16dp
    // margin; verticalScroll lets the form scroll when it is taller than the screen, for example
    // with the keyboard open.
    Column(
        modifier = Modifier
            .padding(
                start = 16.dp,
                top = padding.calculateTopPadding(),
                end = 16.dp,
                bottom = padding.calculateBottomPadding()
            )
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.join_a_fleet),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.padding(4.dp))

        Text(
            stringResource(R.string.have_a_fleet_code_enter_it_below_to_join_a_fleet),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.padding(8.dp))

        // The keyboard's action is Done only while joining is allowed, and otherwise None, so the
        // keyboard offers no submit key for a code the view model has not accepted.
        TextField(
            value = joinCodeInputValue,
            onValueChange = setJoinCodeInputValue,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Fleet Code") },
            keyboardOptions = KeyboardOptions(imeAction = if (isJoinFleetButtonEnabled)ImeAction.Done else ImeAction.None),
            keyboardActions = KeyboardActions(onDone = {
                if (isJoinFleetButtonEnabled) {
                    // The flag is checked again here, so submitting from the keyboard obeys the
                    // same rule as the Join button's enabled state.
                    onJoinFleetButtonClicked()
                }
            })
        )

        Spacer(modifier = Modifier.padding(20.dp))

        Spacer(modifier = Modifier.weight(1f))

        // While a join request is running, a spinner takes the button's place, so it cannot be
        // tapped twice; this flag does not affect the create section.
        if (isJoinFleetLoading) {
            CircularProgressIndicator()
        } else {
            // enabled mirrors isJoinFleetButtonEnabled; an empty or rejected code leaves the
            // button drawn but inactive.
            Button(
                onClick = onJoinFleetButtonClicked,
                modifier = Modifier.fillMaxWidth(),
                enabled = isJoinFleetButtonEnabled
            ) {
                Text(stringResource(R.string.join))
            }
        }

        Spacer(modifier = Modifier.padding(8.dp))

        // Both dividers weigh 0.5f, so after the "or" text and its 8dp padding are measured, each
        // divider takes half of the width that is left, which centres the text.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Divider(
                modifier = Modifier.weight(0.5f)
            )
            Text("or", modifier = Modifier.padding(8.dp))
            Divider(
                modifier = Modifier.weight(0.5f)
            )
        }

        Text(
            stringResource(R.string.create_a_fleet),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.padding(4.dp))

        Text(
            stringResource(R.string.creating_to_manage_and_dispatch_taxis),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.padding(20.dp))

        Spacer(modifier = Modifier.padding(20.dp).weight(1f))

        // Unlike Join, the Create button has no enabled gate; the only guard against repeat taps
        // is that it is hidden while isCreateFleetLoading is true.
        if (isCreateFleetLoading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = onFormSubmitClicked,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.create))
            }
        }

        Spacer(modifier = Modifier.padding(8.dp))
    }
}

/**
 * Private overload with the same name as the public entry point; Kotlin tells them apart by their
 * parameter lists, and this one takes only plain values and callbacks, so it can be driven without
 * a view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FleetScreen(
    isLoading: Boolean,
    isCreateFleetLoading: Boolean,
    isJoinFleetLoading: Boolean,
    joinCodeInputValue: String,
    isJoinCodeButtonEnabled: Boolean,
    isShowingUpgradeDialog: Boolean,
    isPremiumFleet: Boolean,
    onBackPressed: () -> Unit,
    onCreateFleetClicked: () -> Unit,
    onJoinFleetButtonClicked: () -> Unit,
    setJoinCodeInputValue: (String) -> Unit,
    navigateToManageSubsScreen: () -> Unit
) {
    // The dialog appears and disappears purely with isShowingUpgradeDialog. Tapping outside it and
    // pressing Cancel both call onBackPressed, so dismissing it is handled as back navigation
    // rather than just hiding it.
    if (isShowingUpgradeDialog) {
        AlertDialog(
            onDismissRequest = onBackPressed,
            confirmButton = {
                TextButton(onClick = navigateToManageSubsScreen) {
                    Text("Upgrade Plan")
                }
            },
            dismissButton = {
                TextButton(onClick = onBackPressed) {
                    Text("Cancel")
                }
            },
            title = { Text("Upgrade Your Plan") },
            text = { Text("To create more than one fleet, you need a Business plan. Click below to upgrade.") }
        )
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (isPremiumFleet) {
                            stringResource(R.string.create_a_fleet)
                        } else {
                            stringResource(R.string.join_a_fleet)
                        }
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackPressed) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        content = { padding ->
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(
                            start = 16.dp,
                            top = padding.calculateTopPadding(),
                            end = 16.dp,
                            bottom = padding.calculateBottomPadding()
                        )
                        .size(64.dp)
                )
            } else {
                CreateFleetForm(
                    isCreateFleetLoading = isCreateFleetLoading,
                    isJoinFleetLoading = isJoinFleetLoading,
                    padding = padding,
                    onFormSubmitClicked = onCreateFleetClicked,
                    onJoinFleetButtonClicked = onJoinFleetButtonClicked,
                    joinCodeInputValue = joinCodeInputValue,
                    setJoinCodeInputValue = setJoinCodeInputValue,
                    isJoinFleetButtonEnabled = isJoinCodeButtonEnabled
                )
            }
        }
    )
}

/**
 * Public entry point. It ties the screen to CreateFleetViewModel, and each read below recomposes
 * the screen when its flow emits.
 */
@Composable
fun FleetScreen(viewModel: CreateFleetViewModel) {
    FleetScreen(
        isLoading = viewModel.isLoading.collectAsState(true).value,
        isCreateFleetLoading = viewModel.isCreateFleetLoading.collectAsState().value,
        isJoinFleetLoading = viewModel.isJoinFleetLoading.collectAsState().value,
        joinCodeInputValue = viewModel.joinCodeInputValue.collectAsState().value,
        isJoinCodeButtonEnabled = viewModel.isJoinCodeButtonEnabled.collectAsState(false).value,
        isShowingUpgradeDialog = viewModel.shouldShowUpgradeDialog.collectAsState().value,
        isPremiumFleet = viewModel.isPremiumFleet.collectAsState().value,
        onBackPressed = viewModel::onBackPressed,
        onCreateFleetClicked = viewModel::onCreateFleetClicked,
        onJoinFleetButtonClicked = viewModel::onJoinFleetClicked,
        setJoinCodeInputValue = viewModel::setJoinCodeInputValue,
        navigateToManageSubsScreen = viewModel::navigateToManageSubsScreen
    )
}
