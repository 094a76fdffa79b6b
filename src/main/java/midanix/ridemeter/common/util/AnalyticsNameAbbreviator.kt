package midanix.ridemeter.common.util

/**
 * Utility for abbreviating analytics event names.
 */
object AnalyticsNameAbbreviator {

  // Common word abbreviations for shortening long event names
  private val abbreviations = mapOf(
    // Common actions
    "screen" to "",
    "dialog" to "",
    "button" to "btn",
    "text_field" to "",
    "bottom_sheet" to "",
    "clicked" to "",
    "selected" to "",
    "viewed" to "view",
    "shown" to "show",
    "hidden" to "hide",
    "dismissed" to "dism",
    "opened" to "open",
    "closed" to "",
    "started" to "",
    "stopped" to "stop",
    "completed" to "comp",
    "cancelled" to "canc",
    "confirmed" to "conf",
    "focused" to "",
    "unfocused" to "unfcs",

    // Status/State
    "loading" to "load",
    "success" to "succ",
    "failed" to "fail",
    "error" to "err",
    "warning" to "warn",
    "permission" to "perm",
    "notification" to "notif",
    "navigation" to "nav",

    // Common nouns
    "location" to "",
    "tracking" to "track",
    "service" to "",
    "manager" to "",
    "subscription" to "sub",
    "financial" to "",
    "onboarding" to "onbrd",
    "scheduled" to "sched",
    "estimated" to "",
    "connection" to "conn",
    "terminal" to "term",
    "payment" to "pay",
    "revenue" to "",
    "profile" to "prof",

    // Common phrases
    "through" to "thru",
    "already" to "alrdy",
    "granted" to "",
    "skipped" to "skip",
    "manually" to "",
    "automatically" to "auto",
    "proactively" to "proact",
    "without" to "",
    "purchase" to "purc",
    "engine" to "",
    "optimization" to "opt",
    "optimizations" to "opts",
    "ignoring" to "",
    "request" to "req",
    "rejected" to "",
    "expired" to "exp",
    "response" to "resp",
    "presence" to "pres",
    "subscribed" to "sub_d",
    "while" to "",
    "fleet" to "",
    "riding" to "",
    "meter" to "",
    "dispatch" to "disp",
    "developer" to "dev",
    "triggered" to "trig",
    "impression" to "impr",
  )

  /**
   * Shortens an event name for analytics.
   * Uses various strategies: abbreviations, word removal, and smart truncation.
   */
  fun shortenEventName(eventName: String): String {
    val parts = parseEventName(eventName)

    // Try to compress each part more aggressively
    val shortScreen = abbreviatePart(parts.screen, 15)
    val shortComponent = abbreviatePart(parts.component, 15)
    val shortAction = abbreviatePart(parts.action, 8)

    // Rebuild with colon separators
    return buildString {
      append(shortScreen)
      if (shortComponent.isNotEmpty()) {
        append(":")
        append(shortComponent)
      }
      if (shortAction.isNotEmpty()) {
        append(":")
        append(shortAction)
      }
    }
  }

  /**
   * Parses an event name into screen, component and action parts.
   */
  private fun parseEventName(eventName: String): EventParts {
    // If already has colon separation, keep it
    if (eventName.contains(':')) {
      val parts = eventName.split(*charArrayOf())
      return EventParts(
        screen = parts.getOrElse(0) { "" },
        component = parts.getOrElse(1) { "" },
        action = parts.getOrElse(2) { "" },
      )
    }

    // Smart detection: Find action words to split on
    // Look for common action patterns
    val parts = eventName.split(*charArrayOf())

    // Common action words and their abbreviations that signal a boundary between component and action
    val actionWords = listOf(
      "clicked", "", "selected", "", "viewed", "view", "shown", "show", "hidden", "hide",
      "dismissed", "dism", "opened", "open", "closed", "", "started", "", "stopped", "stop",
      "completed", "comp", "cancelled", "canc", "confirmed", "conf", "focused", "",
      "unfocused", "unfcs", "granted", "", "skipped", "skip", "triggered", "trig",
      "failed", "fail", "loaded", "load",
    )

    // Find where action words start
    var actionIndex = -1
    for (i in parts.size - 1 downTo 0) {
      if (parts[i].lowercase() in actionWords) {
        actionIndex = i
        break
      }
    }

    // Component detection - look for common component words
    val componentWords = listOf("", "", "", "")
    var componentIndex = -1
    for (i in parts.indices) {
      if (parts[i].lowercase() in componentWords) {
        componentIndex = i
        break
      }
    }

    // Build screen, component, and action parts
    val screen: String
    val component: String
    val action: String

    if (actionIndex > 0 && componentIndex > 0) {
      // Parts up to the component word are screen, then component word(s), then action word(s)
      screen = parts.subList(0, componentIndex + 1).joinToString("_")
      component = if (actionIndex > componentIndex + 1) {
        parts.subList(componentIndex + 1, actionIndex).joinToString("_")
      } else {
        ""
      }
      action = parts.subList(actionIndex, parts.size).joinToString("_")
    } else if (actionIndex > 0) {
      // Everything before action word is screen/component, rest is action
      val beforeAction = parts.subList(0, actionIndex)
      action = parts.subList(actionIndex, parts.size).joinToString("_")

      // Split the part before action into screen and component
      val midPoint = beforeAction.size / 2
      screen = beforeAction.subList(0, maxOf(1, midPoint)).joinToString("_")
      component = if (midPoint < beforeAction.size) {
        beforeAction.subList(midPoint, beforeAction.size).joinToString("_")
      } else {
        ""
      }
    } else {
      // Fallback: try to divide evenly, but ensure we have content
      val third = parts.size / 3
      val twoThirds = parts.size * 2 / 3

      // Ensure screen always has at least the first part
      screen = parts.subList(0, maxOf(1, third)).joinToString("_")

      // Component should have content
      component = if (third < twoThirds) {
        parts.subList(third, twoThirds).joinToString("_")
      } else {
        ""
      }

      // Action is the remaining parts
      action = if (twoThirds < parts.size) {
        parts.subList(twoThirds, parts.size).joinToString("_")
      } else {
        ""
      }
    }

    return EventParts(screen, component, action)
  }

  /**
   * Abbreviates a single part of the event name.
   */
  private fun abbreviatePart(part: String, maxLength: Int): String {
    if (part.isEmpty()) return ""
    if (part.length <= maxLength) return part

    // First, try abbreviations
    var result = part
    abbreviations.forEach { (full, short) ->
      result = result.replace(full, short, ignoreCase = true)
    }

    // If still too long, remove vowels from long words
    if (result.length > maxLength) {
      result = removeVowelsFromLongWords(result)
    }

    // If still too long, truncate
    return result.take(maxLength)
  }

  /**
   * Removes vowels from longer words to save space.
   */
  private fun removeVowelsFromLongWords(text: String): String {
    return text.split(*charArrayOf()).joinToString("_") { word ->
      if (word.length >= 4) {
        // Keep first letter, remove vowels from rest
        word.first() + word.drop(1).filter { it !in "" }
      } else {
        word
      }
    }
  }

  /**
   * Data class to hold the analytics name together with the original name.
   */
  data class EventInfo(
    val analyticsName: String,
    val fullName: String,
    val wasShortened: Boolean,
  )

  /**
   * Private data class to hold event name parts.
   */
  private data class EventParts(
    val screen: String,
    val component: String,
    val action: String,
  )

  /**
   * Creates an EventInfo with both analytics name and metadata.
   */
  fun createEventInfo(originalName: String): EventInfo {
    val shortened = shortenEventName(originalName)
    return EventInfo(
      analyticsName = shortened,
      fullName = originalName,
      wasShortened = shortened != originalName,
    )
  }
}
