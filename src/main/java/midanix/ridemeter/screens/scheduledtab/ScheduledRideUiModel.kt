package midanix.ridemeter.screens.scheduledtab

import androidx.annotation.StringRes
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale
import java.util.TimeZone
import midanix.ridemeter.R
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.screens.base.uistate.StringWrapper

data class ScheduledRideUiModel(
  val id: String,
  val riderName: StringWrapper,
  val scheduledTime: String, // Formatted time for display
  val pickupLocation: StringWrapper,
  val dropoffLocation: StringWrapper,
  val fareAmount: String, // Formatted currency
  @StringRes val statusTextRes: Int,
  val status: RideStatus,
  @StringRes val actionButtonTextRes: Int?, // Null if the status has no action
  val showActionButton: Boolean,
  val estimatedDuration: String?, // Formatted duration
  val estimatedDistance: String?, // Formatted distance
  val isPastDue: Boolean // True if scheduled time is in the past
) {
  companion object {
    /**
     * Converts a ScheduledRide network model to a ScheduledRideUiModel.
     *
     * @param ride The network model to convert
     * @param isMetric Whether to use metric units (km) or imperial units (miles)
     * @return UI model ready for display
     */
    fun fromNetworkModel(ride: ScheduledRide, isMetric: Boolean): ScheduledRideUiModel {
      return ScheduledRideUiModel(
        id = ride.id,
        riderName = ride.rider?.first_name?.let { StringWrapper.fromString(it) } ?: StringWrapper.fromResource(R.string.unknown_rider),
        scheduledTime = formatScheduledTime(ride.trip_preview?.scheduled_time ?: ""),
        pickupLocation = ride.trip_preview?.origin?.name?.let { StringWrapper.fromString(it) } ?: StringWrapper.fromResource(R.string.pickup_location_label),
        dropoffLocation = ride.trip_preview?.destination?.name?.let { StringWrapper.fromString(it) } ?: StringWrapper.fromResource(R.string.dropoff_location_label),
        fareAmount = formatCurrency(ride.trip_preview?.fare_info?.base?.toDouble() ?: 0.0),
        statusTextRes = getStatusTextRes(ride.status),
        status = ride.status,
        actionButtonTextRes = getActionButtonTextRes(ride.status),
        showActionButton = shouldShowActionButton(ride.status),
        estimatedDuration = ride.trip_preview?.let { formatDurationFromSeconds(it.estimated_duration) },
        estimatedDistance = ride.trip_preview?.let { formatDistanceFromMeters(it.estimated_distance, isMetric) },
        isPastDue = isPastDue(ride.trip_preview?.scheduled_time)
      )
    }

    private fun getStatusTextRes(status: RideStatus): Int {
      // With no else branch, every new RideStatus value has to be mapped here before the code
      // compiles.
      return when (status) {
        RideStatus.PENDING -> R.string.status_pending
        RideStatus.PENDING_PAYMENT -> R.string.status_pending_payment
        RideStatus.CONFIRMED -> R.string.status_confirmed
        RideStatus.IN_PROGRESS -> R.string.status_in_progress
        RideStatus.COMPLETED -> R.string.status_completed
        RideStatus.CANCELED -> R.string.status_canceled
        RideStatus.UNKNOWN -> R.string.status_unknown
      }
    }

    private fun getActionButtonTextRes(status: RideStatus): Int? {
      return when (status) {
        RideStatus.PENDING -> R.string.action_claim
        RideStatus.PENDING_PAYMENT -> null
        RideStatus.CONFIRMED -> R.string.action_start
        RideStatus.IN_PROGRESS -> R.string.action_complete
        RideStatus.COMPLETED -> null
        RideStatus.CANCELED -> null
        RideStatus.UNKNOWN -> null
      }
    }

    /**
     * This must stay true exactly where getActionButtonTextRes returns non-null.
     */
    private fun shouldShowActionButton(status: RideStatus): Boolean {
      return when (status) {
        RideStatus.PENDING -> true
        RideStatus.PENDING_PAYMENT -> false
        RideStatus.CONFIRMED -> true
        RideStatus.IN_PROGRESS -> true
        RideStatus.COMPLETED -> false
        RideStatus.CANCELED -> false
        RideStatus.UNKNOWN -> false
      }
    }

    /**
     * Formats a UTC ISO timestamp into a human-readable format in the device's time zone,
     * e.g. "Nov 3 at 3:30 PM". Returns the input unchanged if it can't be parsed.
     */
    private fun formatScheduledTime(isoTimestamp: String): String {
      return try {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not thread-safe.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        inputFormat.timeZone = TimeZone.getTimeZone("UTC")
        // The trailing "Z" is stripped because the pattern has no zone field, and the parser's UTC
        // zone supplies it instead. Parsing stops after the seconds, so any text left over, such
        // as fractional seconds, is ignored.
        val date = inputFormat.parse(isoTimestamp.replace("Z", ""))
        
        if (date != null) {
          val outputFormat = SimpleDateFormat("MMM d 'at' h:mm a", Locale.US)
          outputFormat.timeZone = TimeZone.getDefault()
          outputFormat.format(date)
        } else {
          isoTimestamp
        }
      } catch (e: Exception) {
        isoTimestamp
      }
    }

    /**
     * Formats a currency amount.
     * Example: 45.50 -> "$45.50"
     */
    private fun formatCurrency(amount: Double): String {
      // The amount is always shown in USD with US formatting, whatever the device locale.
      val format = NumberFormat.getCurrencyInstance(Locale.US)
      format.currency = Currency.getInstance("USD")
      return format.format(amount)
    }

    /**
     * Formats a duration from seconds into human-readable format.
     * Example: 2700.0 -> "45m", 5700.0 -> "1h 35m"
     */
    private fun formatDurationFromSeconds(durationSeconds: Double): String {
      // toInt truncates, so anything under 60 seconds, e.g. 59.9, shows as "0m".
      val totalSeconds = durationSeconds.toInt()
      val hours = totalSeconds / 3600
      val minutes = (totalSeconds % 3600) / 60
      
      return when {
        hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
        hours > 0 -> "${hours}h"
        else -> "${minutes}m"
      }
    }

    /**
     * Formats a distance from meters into human-readable format.
     * Example: 15500.0 -> "9.6 mi", 25000.0 -> "25.0 km"
     */
    private fun formatDistanceFromMeters(distanceMeters: Double, isMetric: Boolean): String {
      return if (isMetric) {
        // Convert meters to kilometers
        val distanceKm = distanceMeters / 1000.0
        // String.format uses the default locale, so the decimal separator may be a comma.
        String.format("%.1f km", distanceKm)
      } else {
        // Convert meters to miles (1 meter = 0.000621371 miles)
        val distanceMiles = distanceMeters * 0.000621371
        // For example, 15500 m * 0.000621371 = 9.63, which shows as "9.6 mi".
        String.format("%.1f mi", distanceMiles)
      }
    }

    /**
     * Checks if the scheduled time is in the past.
     */
    private fun isPastDue(scheduledTime: String?): Boolean {
      // A missing or blank time is never treated as past due, and neither is an unparseable one.
      if (scheduledTime.isNullOrEmpty()) return false
      
      return try {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        inputFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = inputFormat.parse(scheduledTime.replace("Z", ""))
        
        if (date != null) {
          // This compares epoch milliseconds, so the device time zone does not affect the result.
          date.time < System.currentTimeMillis()
        } else {
          false
        }
      } catch (e: Exception) {
        false
      }
    }
  }
}
