/*
 * Forwards each value's surge multiplier to the downstream float collector, turning preference
 * emissions into multiplier emissions.
 */
package midanix.ridemeter.support

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.UserPreferences

// Maps each emitted UserPreferences to its global surge multiplier.
class SurgeMultiplierButtonCollector<T>(
  private val downstream: FlowCollector<Float>
) : FlowCollector<T> {
  @Suppress("UNCHECKED_CAST")
  override suspend fun emit(value: T) {
    // Any value that is not a UserPreferences throws ClassCastException here.
    downstream.emit((value as UserPreferences).surgeGlobalMultiplier)
  }
}
