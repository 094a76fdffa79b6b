/*
 * Exposes app-wide state to the UI as StateFlows: the stored night mode preference and the
 * Supabase auth session status.
 */
package midanix.ridemeter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository

class AppViewModel : ViewModel() {
  private val dataStoreRepository = DataStoreRepository.getInstance()

  /**
   * Holds null until the preferences flow first emits; collection starts with the first subscriber
   * and lasts as long as viewModelScope.
   */
  val nightModeFlow: StateFlow<Boolean?> = dataStoreRepository.userPreferencesFlow
    .map { it.nightMode }
    .stateIn(
      scope = viewModelScope,
      started = SharingStarted.Lazily,
      initialValue = null
    )

  val authStatus: StateFlow<SessionStatus> = SupabaseRealtimeRepository.getInstance().supabase.auth.sessionStatus
}
