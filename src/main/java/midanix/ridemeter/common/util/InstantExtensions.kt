package midanix.ridemeter.common.util

import java.time.Instant
import kotlin.text.Regex

fun String.toInstantOrNull(): Instant? {
    return try {
        Instant.parse(this)
    } catch (_: Exception) {
        try {
            // The retry adds a colon to a trailing offset, turning "+0530" into "+05:30".
            // Returns null if both attempts fail.
            val fixedString = this.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
            Instant.parse(fixedString)
        } catch (_: Exception) {
            null
        }
    }
}
