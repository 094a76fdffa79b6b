/*
 * Maps each emitted UserPreferences to its currentUserProfileId and forwards it to the wrapped
 * collector, repeats included.
 */
package midanix.ridemeter

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.preferences.UserPreferences

private class MyAppProfileIdCollector(
  private val collector: FlowCollector<String?>,
) : FlowCollector<UserPreferences> {
  override suspend fun emit(value: UserPreferences): Unit = collector.emit(value.currentUserProfileId)
}
