/*
 * Turns any text into a lowercase name made of letters, digits and single underscores, adds a
 * prefix when it doesn't start with a letter, and caps it at maxLength.
 */
package midanix.ridemeter.repository

import java.util.Locale

internal fun sanitizeName(rawName: String, maxLength: Int, prefix: String): String {
    val sanitized = rawName
        .trim()
        .lowercase(Locale.US)
        .replace(nonAlphaNumericRegex, "_")
        .replace(multipleUnderscoresRegex, "_")
        .trim('_')

    // For example, " 2nd Tap!! " with prefix "event" becomes "2nd_tap" and then "event_2nd_tap".
    // Empty input yields just "event".
    val safeName = if (sanitized.firstOrNull()?.isLetter() != true) {
        listOf(prefix, sanitized).filter { it.isNotEmpty() }.joinToString("_")
    } else {
        sanitized
    }

    return safeName.take(maxLength).ifEmpty { prefix }
}

private val nonAlphaNumericRegex = "[^a-z0-9_]".toRegex()
private val multipleUnderscoresRegex = "_+".toRegex()
