/*
 * Turns timestamps into display text. It gives a recency-aware label relative to the current
 * calendar day and week, an ISO offset date-time in the system zone, or a coarse elapsed count.
 * formatRelativeTimeWithAgo builds on formatRelativeTime and replaces its "now" marker with "just
 * now".
 */
package midanix.ridemeter.common.util

import android.content.Context
import android.icu.text.DateFormat
import android.icu.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import midanix.ridemeter.R

object DateUtil {
    fun timeStampInMillisToText(context: Context, timeStampMillis: Long): String {
        val date = Date(timeStampMillis)
        val calendar = Calendar.getInstance().apply {
            timeInMillis = timeStampMillis
        }
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }

        // The branches are checked in order, so a timestamp from yesterday that falls in the
        // current week shows as yesterday, not as a weekday name.
        return when {
            // Same day - show time
            calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) -> {
                DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
            }
            // Yesterday
            calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR) -> {
                context.getString(R.string.yesterday)
            }
            // Within current week - show day of week
            calendar.weekYear == today.weekYear && calendar.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR) -> {
                SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
            }
            // Older - show date
            else -> {
                DateFormat.getDateInstance(DateFormat.SHORT).format(date)
            }
        }
    }

  /**
   * Format timestamp with timezone information
   */
  fun formatTimestampWithTimezone(timestampSeconds: Long): String {
    // Input is in seconds, not milliseconds: 0 in a UTC zone formats as 1970-01-01T00:00:00Z.
    return ZonedDateTime.ofInstant(
      Instant.ofEpochSecond(timestampSeconds),
      ZoneId.systemDefault()
    ).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
  }

  /**
   * Format relative time
   */
  fun formatRelativeTime(lastUsedAt: Long): String {
    val now = System.currentTimeMillis()
    // A lastUsedAt in the future gives a negative diff, which lands in the "now" branch.
    val diff = now - lastUsedAt
    val seconds = diff / 1000
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24
    val weeks = days / 7
    // Months and years use fixed 30- and 365-day lengths. For 45 days, weeks is 6, so the months
    // branch returns "1".
    val months = days / 30
    val years = days / 365

    // Only the bare count of the first unit under its limit is returned: 90 minutes gives hours of
    // 1, so the result is "1".
    return when {
      seconds < 60 -> "now"
      minutes < 60 -> "${minutes}"
      hours < 24 -> "${hours}"
      days < 7 -> "${days}"
      weeks < 4 -> "${weeks}"
      months < 12 -> "${months}"
      else -> "${years}"
    }
  }

  /**
   * Format relative time, using "just now" for recent times
   */
  fun formatRelativeTimeWithAgo(lastUsedAt: Long): String {
    val relativeTime = formatRelativeTime(lastUsedAt)
    return when {
      relativeTime == "now" -> "just now"
      else -> "$relativeTime"
    }
  }
}
