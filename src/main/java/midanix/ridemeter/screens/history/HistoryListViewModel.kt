package midanix.ridemeter.screens.history

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The locale is fixed when this is first initialized, so later locale changes aren't picked up.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(
        FormatStyle.MEDIUM
    )
