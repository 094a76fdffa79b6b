/*
 * This file lays out the scheduled-ride screen inside BaseView, which supplies uiState and passes
 * view effects and place picks back here. Field edits, location clicks, passenger steps and the
 * shared bottom button each call one CreateScheduledRideViewModel method, and the new uiState
 * redraws the form or the receipt. The date and time dialog is the only state owned by the screen:
 * a ShowDateTimePicker effect opens it, and the chosen instant goes back through
 * onScheduledTimeChanged.
 */
package midanix.ridemeter.screens.createscheduledride

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.createscheduledride.ComposableSingletonsCreateScheduledRide.CreateScheduledRideScreenKt as Parts

/**
 * Create a scheduled ride: the FORM step (rider, pickup, stops, dropoff, time, passengers, notes,
 * prepayment) fetches an estimate; the RECEIPT step shows the priced options and creates the ride.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateScheduledRideScreen(navController: NavController) {
    // The context is used only to build the view model factory.
    val context = LocalContext.current
    // viewModel() returns the instance already stored for this owner, so the factory runs only
    // when no CreateScheduledRideViewModel exists there yet.
    val viewModel = viewModel<CreateScheduledRideViewModel>(factory = CreateScheduledRideViewModel.Factory(context))
    // This flag is plain remember state, not saved state, so an open picker is not restored after
    // the activity is recreated.
    var showDateTimePicker by remember { mutableStateOf(false) }

    // Wrapping the handler in remember keeps the same lambda across recompositions. Only
    // ShowDateTimePicker is acted on here; every other effect falls through untouched.
    val handleEffect = remember<suspend (BaseViewEffect) -> Unit> {
        { effect ->
            if (effect is CreateScheduledRideViewEffects.ShowDateTimePicker) showDateTimePicker = true
        }
    }

    // The place callback drops its second argument, so onPlaceSelected gets no slot index or kind
    // from this screen; the view model must know which location is being filled.
    BaseView(
        testTag = "create_scheduled_ride_screen",
        viewModel = viewModel,
        navController = navController,
        onViewEffect = handleEffect,
        onNavigateBack = { navController.popBackStack() },
        onPlaceSelected = { place, _ -> viewModel.onPlaceSelected(place) },
        topBar = {
            TopAppBar(
                title = Parts.createScheduledRideTitle,
                navigationIcon = { IconButton(onClick = viewModel::onBackClicked, content = Parts.backIcon) },
            )
        },
    ) { uiState ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both steps share the button below and its onCreateRideClicked handler, so that
            // method must act on currentStep itself; only the button's label depends on the step
            // here.
            when (uiState.currentStep) {
                CreateRideStep.FORM -> RideForm(uiState, viewModel)
                CreateRideStep.RECEIPT -> RideReceipt(uiState, viewModel::onRideOptionSelected)
            }
            // While isButtonLoading is true the button is disabled, so taps during a pending
            // request are ignored.
            Button(
                onClick = viewModel::onCreateRideClicked,
                enabled = !uiState.isButtonLoading,
                modifier = Modifier.fillMaxWidth().testTag("create_scheduled_ride_button"),
            ) {
                // Loading takes priority over the step, so a spinner replaces either label. Its
                // 20dp size fits inside the button's content row.
                if (uiState.isButtonLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                } else if (uiState.currentStep == CreateRideStep.FORM) {
                    // This is called with the Button's row scope as the receiver.
                    Parts.nextButtonText(this)
                } else {
                    // On the RECEIPT step, the label reads as the create action.
                    Text(stringResource(R.string.create_scheduled_ride))
                }
            }
        }

        // The dialog closes itself on both dismissal and selection by clearing the flag before the
        // view model is told anything.
        if (showDateTimePicker) {
            ScheduledTimePicker(
                onDismiss = { showDateTimePicker = false },
                onTimeSelected = { isoTime ->
                    showDateTimePicker = false
                    viewModel.onScheduledTimeChanged(isoTime)
                },
            )
        }
    }
}

@Composable
private fun RideForm(
    uiState: CreateScheduledRideUiState,
    viewModel: CreateScheduledRideViewModel,
) {
    // Most field errors wait for isValidationErrorsVisible, so an untouched form is not drawn in
    // the error colour.
    val showErrors = uiState.isValidationErrorsVisible
    FormTextField(uiState.riderFirstName, viewModel::onRiderFirstNameChanged, stringResource(R.string.first_name), "rider_first_name")
    FormTextField(uiState.riderLastName, viewModel::onRiderLastNameChanged, stringResource(R.string.last_name), "rider_last_name")
    // The phone field is flagged only when it holds exactly "+", so any further character clears
    // the error.
    FormTextField(
        value = uiState.riderPhoneNumber,
        onValueChange = viewModel::onRiderPhoneNumberChanged,
        label = stringResource(R.string.phone),
        testTag = "rider_phone_number",
        keyboardType = KeyboardType.Phone,
        isError = showErrors && uiState.riderPhoneNumber == "+",
    )
    // Unlike the other fields, the email error ignores showErrors and follows isEmailValid
    // directly.
    FormTextField(
        value = uiState.riderEmail,
        onValueChange = viewModel::onRiderEmailChanged,
        label = stringResource(R.string.email),
        testTag = "rider_email",
        keyboardType = KeyboardType.Email,
        isError = !uiState.isEmailValid,
    )

    // A null pickup shows the placeholder text and, once errors are visible, turns red.
    LocationRow(
        text = uiState.pickupLocation?.name ?: stringResource(R.string.pickup_location_label),
        icon = Parts.pickupLocationIcon,
        isError = showErrors && uiState.pickupLocation == null,
        testTag = "pickup_location",
        onClick = viewModel::onPickupLocationClicked,
    )
    // stopLocations holds nullable entries. A null entry draws an empty "add stop" slot, and the
    // list index is the identity passed to the click and clear handlers.
    uiState.stopLocations.forEachIndexed { index, stop ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the row take the space left beside the remove button.
            LocationRow(
                text = stop?.name ?: stringResource(R.string.add_stop),
                icon = Parts.stopLocationIcon,
                isError = false,
                testTag = "stop_location_$index",
                onClick = { viewModel.onStopLocationClicked(index) },
                modifier = Modifier.weight(1f),
            )
            // The remove button appears only for filled stops, and stops are never marked as
            // errors.
            if (stop != null) {
                IconButton(onClick = { viewModel.onStopLocationCleared(index) }, content = Parts.removeStopIcon)
            }
        }
    }
    // The dropoff row follows the same null-means-placeholder and error rule as the pickup row.
    LocationRow(
        text = uiState.dropoffLocation?.name ?: stringResource(R.string.dropoff_location_label),
        icon = Parts.dropoffLocationIcon,
        isError = showErrors && uiState.dropoffLocation == null,
        testTag = "dropoff_location",
        onClick = viewModel::onDropoffLocationClicked,
    )
    // An empty formatted time shows the placeholder. The error uses isScheduledTimeValid, so a
    // time that is set but judged invalid by the view model also shows red.
    LocationRow(
        text = uiState.scheduledTimeFormatted.ifEmpty { stringResource(R.string.select_date_and_time) },
        icon = Parts.dateAndTimeIcon,
        isError = showErrors && !uiState.isScheduledTimeValid,
        testTag = "scheduled_time",
        onClick = viewModel::onScheduledTimeClicked,
    )

    // The passenger buttons send the current count plus or minus one with no limit here. At 1,
    // minus sends 0, and any clamping is left to onPassengerCountChanged.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.passengers), modifier = Modifier.weight(1f))
        IconButton(onClick = { viewModel.onPassengerCountChanged(uiState.passengerCount - 1) }, content = Parts.decreasePassengersIcon)
        Text(uiState.passengerCount.toString(), modifier = Modifier.testTag("passenger_count"))
        IconButton(onClick = { viewModel.onPassengerCountChanged(uiState.passengerCount + 1) }, content = Parts.increasePassengersIcon)
    }

    // The notes field is multi-line, starting at two lines, unlike the single-line FormTextField
    // fields.
    OutlinedTextField(
        value = uiState.notes,
        onValueChange = viewModel::onNotesChanged,
        label = { Text(stringResource(R.string.notes_for_driver)) },
        modifier = Modifier.fillMaxWidth().testTag("ride_notes"),
        minLines = 2,
    )

    // The prepayment switch is drawn only when paymentsAvailable is true; otherwise
    // requirePaymentBeforeSending keeps whatever value the state already holds.
    if (uiState.paymentsAvailable) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.require_payment_before_sending), modifier = Modifier.weight(1f))
            Switch(
                checked = uiState.requirePaymentBeforeSending,
                onCheckedChange = viewModel::onRequirePaymentBeforeSendingChanged,
                modifier = Modifier.testTag("require_payment_switch"),
            )
        }
    }
}

/**
 * Each option is drawn as a card, and a tap reports its list index. A selectedRideOptionIndex that
 * matches no index, such as -1, leaves every card unhighlighted.
 */
@Composable
private fun RideReceipt(
    uiState: CreateScheduledRideUiState,
    onRideOptionSelected: (Int) -> Unit,
) {
    uiState.formattedRideOptions.forEachIndexed { index, option ->
        val selected = index == uiState.selectedRideOptionIndex
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onRideOptionSelected(index) }.testTag("ride_option_$index"),
            colors = if (selected) {
                CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            } else {
                CardDefaults.cardColors()
            },
        ) {
            Row(modifier = Modifier.padding(16.dp)) {
                // formattedReceipt may be null, in which case the card shows empty texts rather
                // than being skipped.
                Text(option.formattedReceipt?.title ?: "", modifier = Modifier.weight(1f))
                Text(option.formattedReceipt?.totalFormattedAmount ?: "")
            }
        }
    }
    // The detail block is drawn only when formattedReceiptInfo is non-null. Labels are resolved
    // during composition, while values arrive as ready strings.
    uiState.formattedReceiptInfo?.let { receipt ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.testTag("ride_receipt")) {
            Text(receipt.title, style = MaterialTheme.typography.titleMedium)
            receipt.lineItems.forEach { item ->
                Row {
                    Text(item.label.resolve(), modifier = Modifier.weight(1f))
                    Text(item.value)
                }
            }
            Row {
                Text(receipt.totalName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(receipt.totalFormattedAmount, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * This shared single-line text field uses the text keyboard and no error state unless the caller
 * overrides them.
 */
@Composable
private fun FormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(testTag),
    )
}

/**
 * The caller's modifier is applied first, so the stop row's weight(1f) sizes it before
 * fillMaxWidth. Because clickable comes before padding, the vertical padding is part of the
 * tappable area.
 */
@Composable
private fun LocationRow(
    text: String,
    icon: @Composable () -> Unit,
    isError: Boolean,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp).testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        // Only the text colour signals an error; the icon is drawn unchanged.
        Text(text, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * A date dialog, then a time dialog; the chosen local date and time are handed on as an ISO-8601
 * instant.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScheduledTimePicker(
    onDismiss: () -> Unit,
    onTimeSelected: (String) -> Unit,
) {
    // pickedDate chooses the step: null shows the date dialog and a value shows the time dialog.
    // Dismissing either step calls onDismiss.
    val datePickerState = rememberDatePickerState()
    val timePickerState = rememberTimePickerState()
    var pickedDate by remember { mutableStateOf<LocalDate?>(null) }

    // The local copy lets the delegated state property be smart-cast to non-null in the else
    // branch.
    val date = pickedDate
    if (date == null) {
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let {
                            // The DatePicker reports the chosen day as UTC midnight in millis, so
                            // reading it in UTC gives that calendar date. Reading it in a zone
                            // west of UTC would give the previous day. With no date selected, the
                            // tap does nothing and the dialog stays open.
                            pickedDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                        }
                    },
                    content = Parts.nextButtonText,
                )
            },
            dismissButton = { TextButton(onClick = onDismiss, content = Parts.cancelButtonText) },
        ) {
            DatePicker(state = datePickerState)
        }
    } else {
        Dialog(onDismissRequest = onDismiss) {
            Card {
                Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Parts.selectTimeText()
                    TimePicker(state = timePickerState)
                    Row {
                        TextButton(onClick = onDismiss, content = Parts.cancelDialogButtonText)
                        // The date and the picked hour and minute are joined in the device's zone,
                        // and Instant.toString gives ISO-8601 in UTC. For example, 14:30 in a
                        // UTC+2 zone is sent as ...T12:30:00Z.
                        TextButton(
                            onClick = {
                                val time = LocalTime.of(timePickerState.hour, timePickerState.minute)
                                onTimeSelected(date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toString())
                            },
                            content = Parts.okButtonText,
                        )
                    }
                }
            }
        }
    }
}
