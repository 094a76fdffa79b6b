/*
 * Shows a fleet's management screen and routes every user action back to a ManageFleetViewModel.
 * The public composable collects the view model's flows into plain values and passes them, with
 * method references for each action, to a private stateless overload that builds the layout. That
 * overload shows only a spinner while loading. After that it shows the join code (tap to copy),
 * the fleet name, a driver-limit notice, an editable name field, and join-code and delete-or-leave
 * buttons. The screen itself keeps no state apart from the scroll position; each change comes back
 * in through the view model's flows.
 */
package midanix.ridemeter.fleet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.compose.ComposeUtil
import midanix.ridemeter.models.Profile

/**
 * Binds the view model to the stateless layout below, so the layout can be driven by plain values
 * and lambdas alone.
 */
@Composable
fun ManageFleetScreen(
    viewModel: ManageFleetViewModel,
) {
    // Loading defaults to true, so the first frame shows the spinner instead of reaching the fleet
    // null check before the fleet flow has emitted.
    val isLoading = viewModel.isLoading.collectAsState(initial = true).value
    val isRefreshingFleetJoinCodeLoading = viewModel.isRefreshingFleetJoinCodeLoading.collectAsState(false).value
    val isDeletingFleet = viewModel.isDeletingFleet.collectAsState(false).value
    val nameInputValue = viewModel.nameInputValue.collectAsState().value
    // Each collectAsState subscription recomposes the screen when its flow emits; the initial
    // values apply only until the first emission.
    val shouldShowSaveButton = viewModel.shouldShowSaveButton.collectAsState(false).value

    ManageFleetScreen(
        fleet = viewModel.fleet.collectAsState(null).value,
        profile = viewModel.user.collectAsState().value,
        isLoading = isLoading,
        isRefreshingJoinCode = isRefreshingFleetJoinCodeLoading,
        isRemovingFleet = isDeletingFleet,
        shouldShowSaveButton = shouldShowSaveButton,
        nameString = nameInputValue,
        isPremiumFleet = viewModel.isPremiumFleet.collectAsState().value,
        onBackPressed = viewModel::onBackPressed,
        save = viewModel::save,
        setName = viewModel::setName,
        shareJoinCode = viewModel::shareJoinCode,
        generateNewJoinCode = viewModel::generateNewJoinCode,
        deleteFleet = viewModel::deleteFleet,
        leaveFleet = viewModel::leaveFleet,
        copyJoinCode = viewModel::copyJoinCode,
        onPricingLinkClicked = viewModel::onPricingLinkClicked,
    )
}

/**
 * Stateless layout: every value comes in as a parameter and every action goes out through a
 * callback. This lets it be driven directly, without a view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ManageFleetScreen(
    fleet: ApiService.Fleet?,
    profile: Profile?,
    isLoading: Boolean,
    isRefreshingJoinCode: Boolean,
    isRemovingFleet: Boolean,
    shouldShowSaveButton: Boolean,
    nameString: String,
    isPremiumFleet: Boolean,
    onBackPressed: () -> Unit,
    save: () -> Unit,
    setName: (name: String) -> Unit,
    shareJoinCode: () -> Unit,
    generateNewJoinCode: () -> Unit,
    deleteFleet: () -> Unit,
    leaveFleet: () -> Unit,
    copyJoinCode: () -> Unit,
    onPricingLinkClicked: () -> Unit,
    ) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(id = R.string.manage_fleet)
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBackPressed
                    ) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "back"
                        )
                    }
                },
                actions = {
                    //  save button
                    if (shouldShowSaveButton) {
                        IconButton(
                            onClick = save
                        ) {
                            Text(
                                text = stringResource(id = R.string.save)
                            )
                        }
                    }
                }
            )
        }
    ) { padding ->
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
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // While loading, only the spinner is drawn, and return@Column skips the rest of the
            // column. The spinner adds the scaffold's top and bottom insets a second time, on top
            // of the column's own padding.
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
                return@Column
            }
            // Precondition: once isLoading is false, fleet must be non-null. Otherwise
            // checkNotNull throws IllegalStateException during composition, so the view model has
            // to publish the fleet before it clears the loading flag.
            checkNotNull(fleet)
            Icon(
                Icons.Default.Group,
                contentDescription = "edit",
                modifier = Modifier
                    .background(
                        color = MaterialTheme.colorScheme.primary,
                        shape = CircleShape
                    )
                    .size(60.dp)
                    .padding(8.dp),
                tint = MaterialTheme.typography.headlineLarge.color
            )
            Spacer(modifier = Modifier.padding(2.dp))
            // The whole row, both the join-code text and the copy icon, is one click target that
            // calls copyJoinCode.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clickable(onClick = copyJoinCode),
            ) {
                Text(
                    text = stringResource(R.string.join_code, fleet.join_code)
                )
                Spacer(modifier = Modifier.padding(4.dp))
                // The empty content description leaves the icon unannounced, so screen readers
                // read only the join-code text.
                Icon(
                    Icons.Default.ContentCopy,
                    contentDescription = "",
                    modifier = Modifier
                        .size(16.dp)
                )
            }

            Spacer(modifier = Modifier.padding(4.dp))
            // A null fleet name shows as blank text rather than the word null.
            Text(text = fleet.name ?: "")
            Spacer(modifier = Modifier.padding(8.dp))
            // Premium fleets get a notice telling them to contact sales. Other fleets get a notice
            // about the driver limit, followed by a clickable pricing link that calls
            // onPricingLinkClicked.
            if (isPremiumFleet) {
                Text(
                    text = stringResource(R.string.to_add_more_drivers_contact_sales_meterapp_co),
                    textAlign = TextAlign.Center
                )
            } else {
                Text(
                    text = stringResource(R.string.you_can_have_up_to_3_drivers_in_your_fleet_to_add_more_drivers_go_to),
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "https://www.app.example/pricing",
                    modifier = Modifier.clickable(onClick = onPricingLinkClicked),
                    color = Color.Blue,
                    textDecoration = TextDecoration.Underline,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(modifier = Modifier.padding(8.dp))
            // The field is fully controlled. Each keystroke calls setName, and the shown text
            // changes only when nameInputValue emits the new value back, so a view model that
            // ignores the input leaves the field unchanged.
            TextField(
                value = nameString,
                onValueChange = { setName(it) },
                modifier = Modifier
                    .fillMaxWidth(),
                label = { Text(text = stringResource(id = R.string.label)) }
            )
            Spacer(modifier = Modifier.padding(8.dp))
            // The weighted spacer is meant to push the action buttons toward the bottom of the
            // column.
            Spacer(modifier = Modifier.weight(1f))
            Button(
                onClick = shareJoinCode
            ) {
                Text(text = stringResource(id = R.string.share_join_code))
            }
            // While a new join code is being fetched, the button is replaced by a spinner, so it
            // can't be tapped again until isRefreshingJoinCode turns false.
            if (!isRefreshingJoinCode) {
                TextButton(
                    onClick = generateNewJoinCode,
                ) {
                    Text(text = stringResource(id = R.string.generate_new_join_code))
                }
            } else {
                CircularProgressIndicator()
            }
            // While the fleet is being removed, a spinner replaces the delete or leave button,
            // which blocks a second request.
            if (!isRemovingFleet) {
                // The error-container color is read once and shared by both branches, so delete
                // and leave look the same.
                val colorOnErrorContainer = ComposeUtil.getColor(R.attr.colorOnErrorContainer)
                // The current user counts as owner only if a membership whose profile_id equals
                // the profile's id has a role named "owner". For example, with a profile of id 7
                // and membership {profile_id 7, role owner}, Delete is shown. With no matching
                // membership, a different role, or a null role, Leave fleet is shown instead.
                if (fleet.fleet_membership.find { it.profile_id == profile?.id }?.role?.name == "owner") {
                    TextButton(
                        onClick = deleteFleet,
                        colors = ButtonDefaults.textButtonColors(contentColor = colorOnErrorContainer),
                    ) {
                        Text(text = stringResource(id = R.string.delete))
                    }
                } else {
                    TextButton(
                        onClick = leaveFleet,
                        colors = ButtonDefaults.textButtonColors(contentColor = colorOnErrorContainer),
                    ) {
                        Text(text = stringResource(id = R.string.leave_fleet))
                    }
                }
            } else {
                CircularProgressIndicator()
            }
        }
    }
}
