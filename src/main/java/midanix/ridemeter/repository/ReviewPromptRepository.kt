/*
 * Decides whether to show an in-app review prompt when navigation moves from one route to another,
 * and exposes that decision as an observable visibility flag. maybeShowReviewPrompt checks the
 * route pair against rules read from remote config and against a stored completion flag. When both
 * checks pass, it records the prompt in DataStore and only then sets isVisible to true.
 * hideReviewPrompt and onReviewCompleted both clear the flag, but only onReviewCompleted stores
 * completion, which blocks every later prompt.
 */
package midanix.ridemeter.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class ReviewPromptRepository private constructor(
  private val dataStoreRepository: DataStoreRepository =
    DataStoreRepository.getInstance(),
  private val remoteConfigRepository: RemoteConfigRepository =
    RemoteConfigRepository.getInstance(),
) {

  private val _isVisible = MutableStateFlow(false)
  val isVisible: StateFlow<Boolean> = _isVisible.asStateFlow()

  suspend fun maybeShowReviewPrompt(
    currentRoute: Any?,
    nextRoute: Any?,
  ) {
    if (!shouldShowReviewPrompt(currentRoute, nextRoute)) {
      return
    }

    // Bookkeeping is written before the prompt becomes visible. The count is read from the latest
    // preferences snapshot and written back plus one, so a stored 2 becomes 3.
    dataStoreRepository.setHasBeenPromptedForReview(true)
    dataStoreRepository.setLastReviewPromptTime(System.currentTimeMillis())
    val currentCount = dataStoreRepository.userPreferencesFlow.first().reviewPromptCount
    dataStoreRepository.setReviewPromptCount(currentCount + 1)
    _isVisible.value = true
  }

  suspend fun hideReviewPrompt() {
    _isVisible.value = false
  }

  suspend fun onReviewCompleted() {
    dataStoreRepository.setHasCompletedReviewFlow(true)
    _isVisible.value = false
  }

  private suspend fun shouldShowReviewPrompt(
    currentRoute: Any?,
    nextRoute: Any?,
  ): Boolean {
    if (!isValidRouteTransition(currentRoute, nextRoute)) {
      return false
    }
    // A finished review flow keeps it hidden.
    if (dataStoreRepository.userPreferencesFlow.first().hasCompletedReviewFlow) {
      return false
    }
    return true
  }

  private fun normalizeRoute(route: Any): String? = when (route) {
    is String -> route
    else -> route.toString()
  }

  private fun isValidRouteTransition(
    currentRoute: Any?,
    nextRoute: Any?,
  ): Boolean {
    // A missing route on either side never matches any rule.
    if (currentRoute == null || nextRoute == null) {
      return false
    }

    val current = normalizeRoute(currentRoute)
    val next = normalizeRoute(nextRoute)

    if (current == null || next == null) {
      return false
    }

    // The config value is parsed as a JSON object whose enabled keys are "from->to" rules.
    val transitionsJson =
      remoteConfigRepository.getString("android_review_prompt_transitions")
    val validTransitions = parseTransitionsFromJson(transitionsJson)

    return validTransitions.any { transition ->
      val parts = transition.split("->", limit = 2)
      if (parts.size != 2) return@any false

      val fromPattern = parts[0]
      val toPattern = parts[1]

      // Matching is a case-insensitive substring test, so the rule "ride->summary" matches current
      // "RideScreen" and next "RideSummary". An empty side such as "->x" matches any current
      // route.
      current.contains(fromPattern, ignoreCase = true) &&
        next.contains(toPattern, ignoreCase = true)
    }
  }

  // Returns the keys of the JSON object whose value is "true"; any parse failure yields an empty list.
  private fun parseTransitionsFromJson(jsonString: String): List<String> = try {
    if (jsonString.isBlank()) {
      emptyList()
    } else {
      val jsonElement = Json.parseToJsonElement(jsonString)
      val jsonObject = jsonElement.jsonObject
      jsonObject.entries
        .filter { (_, value) ->
          value.toString().trim('"').equals("true", ignoreCase = true)
        }
        .map { it.key }
    }
  } catch (e: Exception) {
    emptyList()
  }

  companion object {
    @Volatile
    private var INSTANCE: ReviewPromptRepository? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists.
     */
    fun getInstance(): ReviewPromptRepository = INSTANCE ?: synchronized(this) {
      INSTANCE ?: ReviewPromptRepository().also { INSTANCE = it }
    }
  }
}
