/*
 * Turns epoch-millisecond timestamps into short display text. getLocationTimeStatus says how long
 * ago a location was reported and falls back to a full date and time after an hour.
 * timeStampInMillisToText picks a time, "yesterday", a weekday name or a short date, depending on
 * how recent the day is in the device's calendar and time zone.
 */
package midanix.ridemeter.utils

import android.content.Context
import android.icu.text.DateFormat
import android.icu.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import midanix.ridemeter.R

object DateUtil {
    fun getLocationTimeStatus(fleetLastLocationTimeStamp: Long?, isUserOnline: Boolean): String {
        // Offline users and missing timestamps give an empty string rather than a status.
        if (!isUserOnline || fleetLastLocationTimeStamp == null) {
            return ""
        }
        val currentDate = Instant.now()
        val lastLocationDate = Instant.ofEpochMilli(fleetLastLocationTimeStamp)
        val difference = Duration.between(lastLocationDate, currentDate)

        // toMinutes truncates, so 119 seconds counts as 1 minute and 59 seconds as under one.
        val minutes = difference.toMinutes()

        // A timestamp in the future gives a negative duration, which also lands here as "now".
        if (minutes < 1) {
            return "now"
        } else if (minutes == 1L) {
            return "1 minute ago"
        } else if (difference.toHours() < 1) {
            return "${difference.toMinutes()} minutes ago"
        } else {
            // Reached at one hour or more; the system zone is needed because an Instant carries no
            // zone.
            val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm")
                .withZone(ZoneId.systemDefault())
            return "Last active ${formatter.format(lastLocationDate)}"
        }
    }

    fun timeStampInMillisToText(context: Context, timeStampMillis: Long): String {
        val date = Date(timeStampMillis)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeStampMillis
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        // Calendar rolls across the year boundary, so on January 1 this gives December 31 of the
        // prior year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        return when {
            calendar[Calendar.YEAR] == today[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR] -> {
                DateFormat.getTimeInstance(DateFormat.SHORT).format(date) // e.g., "14:30" or "2:30 PM"
            }
            calendar[Calendar.YEAR] == yesterday[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == yesterday[Calendar.DAY_OF_YEAR] -> {
                context.getString(R.string.yesterday) // e.g., "Yesterday"
            }
            // weekYear is compared instead of YEAR, so days around New Year that share a locale
            // week still match.
            calendar.weekYear == today.weekYear && calendar[Calendar.WEEK_OF_YEAR] == today[Calendar.WEEK_OF_YEAR] -> {
                SimpleDateFormat("EEEE", Locale.getDefault()).format(date) // e.g., "Monday"
            }
            else -> {
                DateFormat.getDateInstance(DateFormat.SHORT).format(date) // e.g., "12/31/24"
            }
        }
    }
}
