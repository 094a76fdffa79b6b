/*
 * Drives a two-step screen for booking a scheduled ride: a form step that collects rider details,
 * pickup, stops, dropoff, time, passenger count and notes, then a receipt step that shows priced
 * ride options. Every user edit goes through updateUiState on the shared
 * CreateScheduledRideUiState. One-off actions such as opening place search, showing the date
 * picker or showing toasts are sent as view effects. The first onCreateRideClicked validates the
 * form, requests a fleet estimate, formats each option's receipt in the currency held by
 * CurrencyRepository and moves to RECEIPT. A second call books the ride from the stored estimate
 * id and navigates back, while back navigation steps from RECEIPT to FORM or asks before
 * discarding a filled form.
 */
package midanix.ridemeter.screens.createscheduledride

import android.content.Context
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.places.api.model.Place
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Currency
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.ReceiptInfo
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LineItemUiModel
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * Holds form and estimate state in the base class's UI state, and keeps only the pending
 * place-search context in its own private fields.
 */
class CreateScheduledRideViewModel(
    private val phoneNumberUtil: PhoneNumberUtil,
    private val scheduledRideRepository: ScheduledRideRepository,
    private val fleetRepository: FleetRepository,
    dataStoreRepository: DataStoreRepository,
    private val currencyRepository: CurrencyRepository,
) : BaseViewModel<CreateScheduledRideUiState>(
        CreateScheduledRideUiState(),
        dataStoreRepository = dataStoreRepository,
    ) {
    override val testTag = "create_scheduled_ride"

    // Track current location search type to handle place selection
    private var currentLocationSearchType: LocationType? = null
    /**
     * Stop index that the next place selection should fill. It is set by onStopLocationClicked and
     * cleared together with currentLocationSearchType once a place with coordinates arrives.
     */
    private var pendingWaypointIndex: Int? = null

    init {
        // Prefill the phone number with the calling code and flag of the current phone region
        val regionCode = currentState.phoneRegionCode
        // libphonenumber returns the numeric calling code for a region, for example 1 for "US", so
        // the phone field starts as "+1". For an unknown region it returns 0, which gives "+0".
        val initialCountryCode = phoneNumberUtil.getCountryCodeForRegion(regionCode)
        val initialFlagEmoji = getCountryFlagEmoji(regionCode)
        updateUiState {
            it.copy(riderPhoneNumber = "+$initialCountryCode", phoneRegionEmoji = initialFlagEmoji)
        }

        // Observe payments availability
        viewModelScope.launch {
            // Collects for as long as viewModelScope lives, so every later change in payment
            // availability is mirrored into the UI state, not just the first value.
            fleetRepository.paymentsAvailable.collect { paymentsAvailable ->
                updateUiState { it.copy(paymentsAvailable = paymentsAvailable) }
            }
        }
    }

    fun onRiderFirstNameChanged(firstName: String) {
        updateUiState { it.copy(riderFirstName = firstName) }
    }

    fun onRiderLastNameChanged(lastName: String) {
        updateUiState { it.copy(riderLastName = lastName) }
    }

    fun onRiderEmailChanged(email: String) {
        updateUiState {
            it.copy(
                riderEmail = email,
                isEmailValid = isEmailValid(email),
            )
        }
    }

    /**
     * Validity is recomputed on every keystroke, so the flag always matches the latest text until
     * onPhoneValidationChanged overrides it.
     */
    fun onRiderPhoneNumberChanged(phoneNumber: String) {
        updateUiState {
            it.copy(
                riderPhoneNumber = phoneNumber,
                isPhoneValid = isPhoneNumberValid(phoneNumber, it.phoneRegionCode),
            )
        }
    }

    /**
     * Lets the caller replace the validity computed in onRiderPhoneNumberChanged. Whichever of the
     * two runs last decides isPhoneValid.
     */
    fun onPhoneValidationChanged(isValid: Boolean) {
        updateUiState {
            it.copy(isPhoneValid = isValid)
        }
    }

    fun onPickupLocationClicked() {
        currentLocationSearchType = LocationType.PICKUP
        sendViewEffect(BaseViewEffect.LaunchPlacesAutocomplete())
    }

    fun onStopLocationClicked(index: Int) {
        // The search type and waypoint index must be stored before the autocomplete effect is
        // sent, because onPlaceSelected reads them when the result comes back.
        currentLocationSearchType = LocationType.STOP
        pendingWaypointIndex = index
        sendViewEffect(BaseViewEffect.LaunchPlacesAutocomplete())
    }

    fun onDropoffLocationClicked() {
        currentLocationSearchType = LocationType.DROPOFF
        sendViewEffect(BaseViewEffect.LaunchPlacesAutocomplete())
    }

    fun onPlaceSelected(place: Place) {
        // A place without coordinates is dropped before the search context is cleared, so the
        // pending type and stop index stay set for the next selection.
        val latLng = place.location ?: return

        val locationInfo =
            LocationInfo(
                name = place.displayName ?: "Unknown Place",
                address = place.formattedAddress,
                placeId = place.id,
                latitude = latLng.latitude,
                longitude = latLng.longitude,
            )

        when (currentLocationSearchType) {
            LocationType.PICKUP -> onPickupLocationSelected(locationInfo)
            // A STOP search with no stored index is ignored rather than writing to a guessed slot.
            LocationType.STOP -> pendingWaypointIndex?.let { onStopLocationSelected(it, locationInfo) }
            LocationType.DROPOFF -> onDropoffLocationSelected(locationInfo)
            null -> {} // Ignore if no search type is set
        }

        // The context is reset after each handled selection, so a stray later result with no new
        // click falls into the null branch and changes nothing.
        currentLocationSearchType = null
        pendingWaypointIndex = null
    }

    /**
     * Slot 0 of locations is always the pickup. This write expects the list to be non-empty.
     */
    fun onPickupLocationSelected(location: LocationInfo) {
        updateUiState {
            val currentLocations = it.locations.toMutableList()
            currentLocations[0] = location // Update first slot (pickup)
            it.copy(locations = currentLocations)
        }
    }

    /**
     * The dropoff is always the last slot, so adding stops in front of it never moves the dropoff
     * out of this position.
     */
    fun onDropoffLocationSelected(location: LocationInfo) {
        updateUiState {
            val currentLocations = it.locations.toMutableList()
            currentLocations[currentLocations.size - 1] = location // Update last slot (dropoff)
            it.copy(locations = currentLocations)
        }
    }

    /**
     * Stop index 0 maps to list slot 1. First, null slots are inserted before the dropoff until
     * slot index+1 is a stop slot. Then, if every stop slot is filled, one more blank slot is
     * added so the UI always offers an empty stop field. Example: [P, null, D] with index 0
     * becomes [P, S, D] and then [P, S, null, D]. With index 3, the list first grows to [P, null,
     * null, null, null, D], S lands in slot 4, and no blank is added because empty stop slots
     * remain.
     */
    fun onStopLocationSelected(
        index: Int,
        location: LocationInfo,
    ) {
        updateUiState {
            val currentLocations = it.locations.toMutableList()

            // Ensure we have enough slots (pickup + dropoff + at least one stop)
            while (currentLocations.size <= index + 2) { // +2 because we need pickup slot + dropoff slot
                // Insert null before the last slot (dropoff)
                currentLocations.add(currentLocations.size - 1, null)
            }

            // Set the new location at the specified index (offset by 1 for pickup)
            val locationIndex = index + 1
            // After the padding loop this condition should always hold; it guards against ever
            // overwriting the dropoff.
            if (locationIndex < currentLocations.size - 1) { // Make sure it's not the dropoff slot
                currentLocations[locationIndex] = location

                // Check if we need to add a new slot for another stop
                val stopLocations = currentLocations.drop(1).dropLast(1) // Exclude pickup and dropoff
                val allStopSlotsFilled = stopLocations.all { stop -> stop != null }

                if (allStopSlotsFilled) {
                    // Add a new null slot before the dropoff for another stop
                    currentLocations.add(currentLocations.size - 1, null)
                }
            }

            it.copy(locations = currentLocations)
        }
    }

    /**
     * Removes the stop slot rather than nulling it, so later stops shift down by one, then
     * restores the "at least one blank stop" rule. Example: [P, S1, D] with index 0 becomes [P,
     * D], and the loop then refills it to [P, null, D]. [P, S1, S2, null, D] with index 0 becomes
     * [P, S2, null, D] and is left as is, because a blank already exists. An index outside the
     * stop range removes nothing, but the blank-slot rule still runs.
     */
    fun onStopLocationCleared(index: Int) {
        updateUiState {
            val currentLocations = it.locations.toMutableList()
            val locationIndex = index + 1 // Offset by 1 for pickup slot

            // Don't clear stops beyond the dropoff slot, only clear actual stop slots
            if (locationIndex >= 1 && locationIndex < currentLocations.size - 1) {
                // Remove the stop slot entirely instead of setting to null
                currentLocations.removeAt(locationIndex)
            }

            // Ensure we always have at least one blank stop slot
            if (currentLocations.size < 3) {
                // If no stops exist, add blank stops until there is one between pickup and dropoff
                while (currentLocations.size < 3) {
                    // Inserting at size - 1 keeps the dropoff last; starting from [P, D], one pass
                    // gives [P, null, D].
                    currentLocations.add(currentLocations.size - 1, null)
                }
            } else {
                val stopLocations = currentLocations.drop(1).dropLast(1) // Exclude pickup and dropoff
                val allStopSlotsFilled = stopLocations.all { stop -> stop != null }

                if (allStopSlotsFilled) {
                    // Add a blank slot if we don't have any
                    currentLocations.add(currentLocations.size - 1, null)
                }
            }

            it.copy(locations = currentLocations)
        }
    }

    fun onScheduledTimeClicked() {
        sendViewEffect(CreateScheduledRideViewEffects.ShowDateTimePicker)
    }

    fun onScheduledTimeChanged(dateTime: String) {
        updateUiState { it.copy(scheduledTime = dateTime) }
    }

    /**
     * Clamps to the range 1 to 5, for example 0 becomes 1 and 8 becomes 5.
     */
    fun onPassengerCountChanged(count: Int) {
        updateUiState { it.copy(passengerCount = count.coerceIn(1, 5)) }
    }

    fun onNotesChanged(notes: String) {
        updateUiState { it.copy(notes = notes) }
    }

    fun onRequirePaymentBeforeSendingChanged(required: Boolean) {
        updateUiState { it.copy(requirePaymentBeforeSending = required) }
    }

    /**
     * Copies the chosen option's preview, receipt and estimate id into the top-level fields that
     * createScheduledRide and the receipt view read. An index with no option, such as 4 when only
     * 2 exist, nulls the preview and receipt but keeps the previous estimateId.
     */
    fun onRideOptionSelected(index: Int) {
        updateUiState { state ->
            val formattedOption = state.formattedRideOptions.getOrNull(index)
            state.copy(
                selectedRideOptionIndex = index,
                tripPreviewWithReceiptInfo = formattedOption?.originalPreview?.tripPreviewWithReceiptInfo,
                estimateId = formattedOption?.originalPreview?.tripPreviewWithReceiptInfo?.id ?: state.estimateId,
                formattedReceiptInfo = formattedOption?.formattedReceipt,
            )
        }
    }

    /**
     * Formats minor units as a localized currency string using the default locale's NumberFormat.
     * The decimal count comes from CurrencyUtil.currencyDecimalMap by lowercase code and falls
     * back to 2, and both the minimum and maximum are pinned to it, so a 2-decimal currency always
     * shows two fraction digits. Currency.getInstance throws for an unknown code, and the only
     * caller catches this inside getEstimate's try block.
     */
    private fun formatCurrencyAmount(
        amountInMinorUnits: Long,
        currencyCode: String,
    ): String {
        val currency = Currency.getInstance(currencyCode.uppercase())
        val amount = CurrencyUtil.convertToDouble(currencyCode, amountInMinorUnits)
        val currencyFormatter = NumberFormat.getCurrencyInstance()
        currencyFormatter.currency = currency
        val numDecimals = CurrencyUtil.currencyDecimalMap[currencyCode.lowercase()] ?: 2
        currencyFormatter.minimumFractionDigits = numDecimals
        currencyFormatter.maximumFractionDigits = numDecimals
        return currencyFormatter.format(amount)
    }

    /**
     * Returns null for a missing receipt, so that option shows no receipt. Line items are
     * formatted through CurrencyAmount, while the total goes through formatCurrencyAmount, all in
     * the single currency code passed in.
     */
    private suspend fun formatReceiptInfo(
        receiptInfo: ReceiptInfo?,
        currencyCode: String,
    ): FormattedReceiptInfo? {
        if (receiptInfo == null) return null

        val formattedLineItems =
            receiptInfo.line_items.map { item ->
                LineItemUiModel(
                    label = StringWrapper.fromString(item.name),
                    value =
                        CurrencyAmount(
                            minorUnits = item.unitAmount,
                            currencyCode = currencyCode,
                        ).format(),
                )
            }
        return FormattedReceiptInfo(
            title = receiptInfo.title,
            lineItems = formattedLineItems,
            totalName = receiptInfo.total.name,
            totalFormattedAmount =
                formatCurrencyAmount(
                    receiptInfo.total.unitAmount,
                    currencyCode,
                ),
        )
    }

    /**
     * The same button serves both steps: on FORM it fetches an estimate, and on RECEIPT it books
     * the ride.
     */
    fun onCreateRideClicked() {
        when (currentState.currentStep) {
            CreateRideStep.FORM -> {
                // First step: get estimate
                getEstimate()
            }
            CreateRideStep.RECEIPT -> {
                // Second step: create ride
                createScheduledRide()
            }
        }
    }

    private fun getEstimate() {
        // The state is captured before launching, so edits made while the request runs are not
        // sent.
        val state = currentState

        // Validate form first
        if (!isFormValid(state)) {
            // Turning on validation errors lets the form highlight the missing fields alongside
            // the generic toast.
            updateUiState { it.copy(isValidationErrorsVisible = true) }
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    message = StringWrapper.fromResource(R.string.please_fill_required_fields),
                ),
            )
            return
        }

        // Set before the coroutine starts. Every exit path below clears it, so the button never
        // stays stuck loading after a failure.
        updateUiState { it.copy(isButtonLoading = true) }

        viewModelScope.launch {
            try {
                // Get fleet ID
                val fleet = fleetRepository.fleet.first()
                // A missing fleet or fleet id stops here with a distinct toast, and no request is
                // sent.
                if (fleet?.fleet_id == null) {
                    updateUiState { it.copy(isButtonLoading = false) }
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.fleet_not_found),
                        ),
                    )
                    return@launch
                }

                // Create TripLocationInput objects
                val pickupLocation = state.pickupLocation!!
                // The non-null assertions rely on isFormValid having already required both pickup
                // and dropoff.
                val dropoffLocation = state.dropoffLocation!!

                val pickup =
                    ApiService.TripLocationInput(
                        name = pickupLocation.name,
                        placeId = pickupLocation.placeId,
                        address = pickupLocation.address,
                        location = ApiService.LatLng(pickupLocation.latitude, pickupLocation.longitude),
                    )

                // Each location is sent with its name, place id, address and coordinates. Empty
                // stop slots are filtered out below, and an empty stop list becomes null so no
                // waypoints are sent.
                val dropoff =
                    ApiService.TripLocationInput(
                        name = dropoffLocation.name,
                        placeId = dropoffLocation.placeId,
                        address = dropoffLocation.address,
                        location = ApiService.LatLng(dropoffLocation.latitude, dropoffLocation.longitude),
                    )

                // Create additional stops
                val additional =
                    state.stopLocations.filterNotNull().map { stopLocation ->
                        ApiService.TripLocationInput(
                            name = stopLocation.name,
                            placeId = stopLocation.placeId,
                            address = stopLocation.address,
                            location = ApiService.LatLng(stopLocation.latitude, stopLocation.longitude),
                        )
                    }.takeIf { it.isNotEmpty() }

                // Get estimate
                val estimateResponse =
                    scheduledRideRepository.getFleetEstimate(
                        fleetId = fleet.fleet_id,
                        origin = pickup,
                        destination = dropoff,
                        waypoints = additional,
                        startTimestamp = state.scheduledTime,
                        timezone = ZoneId.systemDefault().id,
                        passengerCount = state.passengerCount,
                    )

                // A null response and an empty option list are both reported as a network error,
                // the same message used for thrown exceptions.
                if (estimateResponse != null && estimateResponse.rideOptionPreviews.isNotEmpty()) {
                    // Get the first ride option for display
                    val firstOption = estimateResponse.rideOptionPreviews.first()
                    // Every option's receipt is formatted in this one currency code. A null code
                    // throws here and ends in the network-error catch.
                    val currencyCode = currencyRepository.currency.value.currencyCode!!

                    // Create formatted ride option previews
                    val formattedRideOptions =
                        estimateResponse.rideOptionPreviews.map { preview ->
                            val receiptInfo = preview.tripPreviewWithReceiptInfo.receipt_info
                            val formattedReceiptInfo = formatReceiptInfo(receiptInfo, currencyCode)
                            FormattedRideOptionPreview(preview, formattedReceiptInfo)
                        }

                    // Get the first formatted ride option and its receipt for display
                    val firstFormattedOption = formattedRideOptions.firstOrNull()

                    // Moving to RECEIPT pre-selects option 0, so its preview, estimate id and
                    // receipt are ready before the user picks another option.
                    updateUiState {
                        it.copy(
                            isButtonLoading = false,
                            rideOptionPreviews = estimateResponse.rideOptionPreviews,
                            formattedRideOptions = formattedRideOptions,
                            tripPreviewWithReceiptInfo = firstOption.tripPreviewWithReceiptInfo,
                            selectedRideOptionIndex = 0, // Start with first option selected
                            estimateId = firstOption.tripPreviewWithReceiptInfo.id,
                            formattedReceiptInfo = firstFormattedOption?.formattedReceipt,
                            currentStep = CreateRideStep.RECEIPT,
                        )
                    }

                    // Also emits the first estimate id as an effect, separately from the state
                    // update above.
                    sendViewEffect(CreateScheduledRideViewEffects.EstimateCompleted(firstOption.tripPreviewWithReceiptInfo.id))
                } else {
                    updateUiState { it.copy(isButtonLoading = false) }
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.network_error),
                        ),
                    )
                }
            } catch (e: Exception) {
                updateUiState { it.copy(isButtonLoading = false) }
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        message = StringWrapper.fromResource(R.string.network_error),
                    ),
                )
            }
        }
    }

    /**
     * Books the ride from the estimate chosen on the receipt step. It runs only from
     * onCreateRideClicked on RECEIPT, which is reached only after getEstimate has stored an
     * estimateId.
     */
    private fun createScheduledRide() {
        val state = currentState

        updateUiState { it.copy(isButtonLoading = true) }

        viewModelScope.launch {
            try {
                // Get fleet ID
                val fleet = fleetRepository.fleet.first()
                if (fleet?.fleet_id == null) {
                    updateUiState { it.copy(isButtonLoading = false) }
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.fleet_not_found),
                        ),
                    )
                    return@launch
                }

                // Create rider info
                val riderInfo =
                    ApiService.CreateRiderInfo(
                        email = state.riderEmail.takeIf { it.isNotBlank() },
                        first_name = state.riderFirstName.takeIf { it.isNotBlank() },
                        last_name = state.riderLastName.takeIf { it.isNotBlank() },
                        phone = state.riderPhoneNumber.takeIf { it.isNotBlank() && it != "+" },
                    )

                // Create scheduled ride from the estimate
                val scheduledRide =
                    scheduledRideRepository.createScheduledRideWithEstimate(
                        fleetId = fleet.fleet_id,
                        estimateId = state.estimateId!!,
                        riderInfo = riderInfo,
                        scheduledTime = state.scheduledTime,
                        passengerCount = state.passengerCount,
                        preferredDriverId = null,
                        notes = state.notes.takeIf { it.isNotBlank() },
                        skipPayment = !state.requirePaymentBeforeSending,
                    )

                // On success the loading flag is left on because the screen navigates away. A null
                // result clears the flag without any toast.
                if (scheduledRide != null) {
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.scheduled_ride_created),
                        ),
                    )
                    sendViewEffect(CreateScheduledRideViewEffects.ScheduledRideCreated(scheduledRide.id))
                    navigateBack()
                } else {
                    updateUiState { it.copy(isButtonLoading = false) }
                }
            } catch (e: Exception) {
                updateUiState { it.copy(isButtonLoading = false) }
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        message = StringWrapper.fromResource(R.string.network_error),
                    ),
                )
            }
        }
    }

    // Override base class method to intercept back navigation
    override fun onBackNavigation() {
        // Only handle navigation when on receipt step or if form has data
        if (currentState.currentStep != CreateRideStep.RECEIPT &&
            !(currentState.currentStep == CreateRideStep.FORM && currentState.hasAnyFormData)
        ) {
            // Falls through to default back behaviour only on the FORM step when no form data has
            // been entered.
            super.onBackNavigation()
            return
        }

        when (currentState.currentStep) {
            CreateRideStep.FORM -> {
                showDiscardConfirmationDialog()
            }
            CreateRideStep.RECEIPT -> {
                // Stepping back keeps the estimate fields in state, but a new estimate is fetched
                // the next time the button is pressed on FORM.
                updateUiState { it.copy(currentStep = CreateRideStep.FORM) }
            }
        }
    }

    /**
     * Makes the same decision as onBackNavigation, written as a direct switch on the step.
     */
    fun onBackClicked() {
        when (currentState.currentStep) {
            CreateRideStep.FORM -> {
                if (currentState.hasAnyFormData) {
                    showDiscardConfirmationDialog()
                } else {
                    navigateBack()
                }
            }
            CreateRideStep.RECEIPT -> {
                updateUiState { it.copy(currentStep = CreateRideStep.FORM) }
            }
        }
    }

    /**
     * The confirm callback discards and leaves, while both the dismiss button and an outside
     * dismiss only close the dialog. Each path clears generalAlertDialog so it is not shown again.
     */
    private fun showDiscardConfirmationDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog =
                    GeneralAlertDialog(
                        titleRes = R.string.unsaved_changes,
                        messageRes = R.string.discard_scheduled_ride_confirmation_message,
                        isConfirmButtonVisible = true,
                        isDismissButtonVisible = true,
                        isConfirmButtonDestructive = true,
                        dismissButtonStringRes = R.string.cancel,
                        confirmButtonStringRes = R.string.discard_changes,
                        onConfirmButtonTapped = this::onDiscardConfirmed,
                        onDismissButtonTapped = this::onDiscardDismissed,
                        onDismissRequest = this::onDiscardDismissed,
                        testTag = "create_scheduled_ride_discard_confirmation_dialog",
                    ),
            )
        }
    }

    private fun onDiscardConfirmed() {
        updateUiState { it.copy(generalAlertDialog = null) }
        navigateBack()
    }

    private fun onDiscardDismissed() {
        updateUiState { it.copy(generalAlertDialog = null) }
    }

    /**
     * All conditions must hold: pickup and dropoff are set, the time parses and is not in the
     * past, the phone is more than the bare "+", the state's own isFormValid check passes, and the
     * email is either blank or well formed.
     */
    private fun isFormValid(state: CreateScheduledRideUiState): Boolean =
        state.pickupLocation != null &&
            state.dropoffLocation != null &&
            state.scheduledTime != null &&
            isScheduledTimeValid(state.scheduledTime) &&
            state.riderPhoneNumber != "+" &&
            state.isFormValid &&
            (state.riderEmail.isBlank() || isEmailValid(state.riderEmail))

    private fun isEmailValid(email: String): Boolean {
        // A blank email is accepted because the field is optional. Otherwise the text must match
        // Android's email pattern in full.
        if (email.isBlank()) return true // Optional field
        return Patterns.EMAIL_ADDRESS.toRegex().matches(email)
    }

    /**
     * Expects an ISO-8601 instant such as "2030-01-01T10:00:00Z". A time equal to now passes, and
     * unparsable text is treated as invalid.
     */
    private fun isScheduledTimeValid(timeString: String?): Boolean {
        if (timeString == null) return false
        return try {
            val scheduledInstant = Instant.parse(timeString)
            val now = Instant.now()
            !scheduledInstant.isBefore(now)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Parsing with a null default region means the number must start with "+" and a calling code.
     * Text without one throws NumberParseException and is reported as invalid. A parsed number
     * must also pass libphonenumber's validity check for its region.
     */
    private fun isPhoneNumberValid(
        phoneNumber: String,
        regionCode: String,
    ): Boolean {
        if (phoneNumber.isBlank() || phoneNumber == "+") return false

        return try {
            val parsedPhoneNumber = phoneNumberUtil.parse(phoneNumber, null)
            phoneNumberUtil.isValidNumber(parsedPhoneNumber)
        } catch (e: NumberParseException) {
            false
        }
    }

    /**
     * Converts a two-letter uppercase region code into a flag by shifting each letter from 'A'
     * (0x41) onto the Unicode regional indicator block starting at 0x1F1E6. For example, 'U'
     * (0x55) becomes 0x1F1FA, and a pair of indicators renders as one flag. A code shorter than
     * two characters throws and falls back to the globe.
     */
    private fun getCountryFlagEmoji(regionCode: String): String =
        try {
            val firstChar = Character.codePointAt(regionCode, 0) - 0x41 + 0x1F1E6
            val secondChar = Character.codePointAt(regionCode, 1) - 0x41 + 0x1F1E6
            String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
        } catch (e: Exception) {
            "\ud83c\udf0d" // Default to globe if something goes wrong
        }

    /**
     * Creates the view model for any requested class, using a PhoneNumberUtil built from the
     * context and the repository singletons. The unchecked cast assumes it is asked only for
     * CreateScheduledRideViewModel.
     */
    class Factory(
        private val context: Context,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CreateScheduledRideViewModel(
                phoneNumberUtil = PhoneNumberUtil.createInstance(context),
                scheduledRideRepository = ScheduledRideRepository.getInstance(),
                fleetRepository = FleetRepository.getInstance(),
                dataStoreRepository = DataStoreRepository.getInstance(),
                currencyRepository = CurrencyRepository.getInstance(),
            ) as T
    }
}
