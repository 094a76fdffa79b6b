/*
 * Holds the immutable state for the scheduled-ride creation screen: rider details, an ordered list
 * of trip locations, the schedule, payment flags and the results of pricing calls, plus derived
 * values the UI reads. Locations are stored by position: the first entry is pickup, the last is
 * dropoff, and any entries between are stops. The getters recompute from the current fields on
 * every access, so validity reflects the latest copy and the current clock.
 */
package midanix.ridemeter.screens.createscheduledride

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog

/**
 * A bare "+" in riderPhoneNumber serves as the empty value, and both isFormValid and
 * hasAnyFormData compare against it rather than checking for blank.
 */
data class CreateScheduledRideUiState(
    override val generalAlertDialog: GeneralAlertDialog? = null,

    // Rider Information
    val riderFirstName: String = "",
    val riderLastName: String = "",
    val riderEmail: String = "",
    val riderPhoneNumber: String = "+",
    val phoneRegionCode: String = java.util.Locale.getDefault().country, // Default to device region
    private val phoneRegionEmoji: String = "🌍", // Default globe emoji
    
    // Trip Details - using structured data
    val locations: List<LocationInfo?> = listOf(null, null, null), // Start with 3 nullable locations (pickup, dropoff, and one spare for stops)
    val scheduledTime: String? = null, // ISO 8601 format string
    val passengerCount: Int = 1,
    val notes: String = "",
    
    // Payment Information
    val requirePaymentBeforeSending: Boolean = false,
    val paymentsAvailable: Boolean = false,

    // API State Management
    val currentStep: CreateRideStep = CreateRideStep.FORM,
    val isButtonLoading: Boolean = false,
    val estimateId: String? = null,
    val tripPreviewWithReceiptInfo: midanix.ridemeter.api.ApiService.TripPreviewWithReceiptInfo? = null,
    private val rideOptionPreviews: List<midanix.ridemeter.api.ApiService.RideOptionPreview> = emptyList(),
    val selectedRideOptionIndex: Int = 0, // Default to first option
    val formattedReceiptInfo: FormattedReceiptInfo? = null,
    val formattedRideOptions: List<FormattedRideOptionPreview> = emptyList(),

    // UI State for errors
    val isValidationErrorsVisible: Boolean = false, // Whether to show validation errors in the UI
    private val isPhoneValid: Boolean = true, // Track phone number validation state
    val isEmailValid: Boolean = true, // Track email validation state
) : BaseUiState {

    /**
     * Computed properties for UI display
     */
    val scheduledTimeFormatted: String
        get() = scheduledTime?.let { timeStr ->
            try {
                // Instant.parse needs an ISO-8601 instant with a trailing Z, so a string that
                // fails to parse becomes null and then the empty string rather than throwing.
                val instant = java.time.Instant.parse(timeStr)
                instant.atZone(java.time.ZoneId.systemDefault())
                    .format(java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a"))
            } catch (e: Exception) {
                null
            }
        } ?: ""

    // With the default three nulls, pickup is index 0, dropoff is index 2, and index 1 is the only
    // stop slot.
    val pickupLocation: LocationInfo?
        get() = locations.firstOrNull()

    val dropoffLocation: LocationInfo?
        get() = locations.lastOrNull()

    // For a list of four, drop(1).dropLast(1) yields indices 1 and 2, while a list of two or fewer
    // has no stops. A one-entry list makes that entry both pickup and dropoff.
    val stopLocations: List<LocationInfo?>
        get() = if (locations.size <= 2) emptyList() else locations.drop(1).dropLast(1)

    /**
     * Validation properties for UI state
     */
    val isFormValid: Boolean
        get() {
            val hasPickup = pickupLocation != null
            val hasDropoff = dropoffLocation != null
            val hasScheduledTime = scheduledTime != null
            val isTimeValid = isScheduledTimeValid
            val hasValidPhone = riderPhoneNumber != "+" // Has some phone number entered
            val isPhoneFormatValid = isPhoneValid // Phone number is in valid format
            val isEmailValidOrEmpty = riderEmail.isBlank() || isEmailValid // Optional field - valid if blank OR if format is good
            
            // Log validation details for debugging
            android.util.Log.d("CreateScheduledRide", "Form validation checks:")
            // Each read of isFormValid writes all these debug lines, so a UI that reads it often
            // repeats them.
            android.util.Log.d("CreateScheduledRide", "  hasPickup: $hasPickup")
            android.util.Log.d("CreateScheduledRide", "  hasDropoff: $hasDropoff")
            android.util.Log.d("CreateScheduledRide", "  hasScheduledTime: $hasScheduledTime")
            android.util.Log.d("CreateScheduledRide", "  isTimeValid: $isTimeValid")
            android.util.Log.d("CreateScheduledRide", "  hasValidPhone: $hasValidPhone (phone: '$riderPhoneNumber')")
            android.util.Log.d("CreateScheduledRide", "  isPhoneFormatValid: $isPhoneFormatValid")
            android.util.Log.d("CreateScheduledRide", "  isEmailValidOrEmpty: $isEmailValidOrEmpty (email: '$riderEmail')")
            
            // Every check must pass. A blank email passes whatever isEmailValid says, while the
            // phone must both differ from "+" and be flagged valid by isPhoneValid.
            val isValid = hasPickup && hasDropoff && hasScheduledTime && isTimeValid && hasValidPhone && isPhoneFormatValid && isEmailValidOrEmpty
            android.util.Log.d("CreateScheduledRide", "  Final isFormValid: $isValid")
            return isValid
        }

    val isScheduledTimeValid: Boolean
        get() = scheduledTime?.let { timeStr ->
            try {
                val scheduledInstant = java.time.Instant.parse(timeStr)
                val now = java.time.Instant.now()
                // A time exactly equal to now counts as valid. Because now keeps advancing, a time
                // that passed this check can fail it on a later read.
                !scheduledInstant.isBefore(now)
            } catch (e: Exception) {
                false
            }
        } ?: false

    // Stops count only if some entry is non-null, and a passengerCount other than 1 or a set
    // payment flag also counts as entered data.
    val hasAnyFormData: Boolean
        get() = riderFirstName.isNotBlank() || 
                riderLastName.isNotBlank() || 
                riderEmail.isNotBlank() || 
                riderPhoneNumber != "+" ||
                pickupLocation != null ||
                dropoffLocation != null ||
                stopLocations.any { it != null } ||
                scheduledTime != null ||
                passengerCount != 1 ||
                notes.isNotBlank() ||
                requirePaymentBeforeSending
}
