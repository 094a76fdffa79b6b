/*
 * Formats epoch-millisecond timestamps as short calendar dates, and scheduled-time strings as
 * localized medium date-times in the system zone.
 */
package midanix.ridemeter.common.util

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

object DateFormatUtil {

  private val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())

  fun formatTimestamp(timestamp: Long): String {
    return dateFormat.format(Date(timestamp))
  }

  fun formatScheduledTime(timeString: String): String {
    // A null result from toInstantOrNull makes the method return the original string unchanged.
    return timeString.toInstantOrNull()?.let { instant ->
      DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault())
        .format(instant)
    } ?: timeString
  }
}
