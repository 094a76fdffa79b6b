/*
 * Drives a screen where a user either starts fleet onboarding or joins an existing fleet with a
 * join code. Screen state is held in StateFlows: the input text, two loading flags and a
 * button-enabled flag derived from the input. One-shot events go through a Channel read as a flow,
 * so each effect reaches a single collector. Construction starts a fleet fetch, and both actions
 * check login first, routing logged-out users to sign-in. Navigation goes through the shared
 * navigation repository or a view effect, chosen per call by a remote-config boolean.
 */
package midanix.ridemeter.screens.createfleet

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.SignInScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.FleetUrlUtil
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.nav.UserNavigationRepository
import midanix.ridemeter.screens.base.nav.ViewAction

class CreateFleetViewModel(
  joinCode: String?,
  private val userNavigationRepository: UserNavigationRepository = UserNavigationRepository.getInstance(),
  private val remoteConfigRepository: RemoteConfigRepository = RemoteConfigRepository.getInstance()
) : ViewModel() {

  private val _joinCodeInputValue = MutableStateFlow(joinCode ?: "")
  val joinCodeInputValue = _joinCodeInputValue.asStateFlow()
  private val _isJoinFleetLoading = MutableStateFlow(false)
  val isJoinFleetLoading = _isJoinFleetLoading.asStateFlow()
  /**
   * Recomputed on each input change. It is true only for exactly six characters other than line
   * terminators: "ABC123" enables the button, while "ABC12" and "ABC1234" do not.
   */
  val isJoinCodeButtonEnabled = joinCodeInputValue.map { joinCode ->
    joinCodePattern.matches(joinCode)
  }
  private val _isLoading = MutableStateFlow(false)
  val isLoading = _isLoading.asStateFlow()
  /**
   * A default Channel has no buffer, so send suspends the calling coroutine until the UI collects
   * the effect.
   */
  private val _viewEffects = Channel<ViewEffects>()
  val viewEffects = _viewEffects.receiveAsFlow()

  private val fleetRepository = FleetRepository.getInstance()
  private val profileRepository = ProfileRepository.getInstance()

  /**
   * Taken straight from the repository singleton, so a fleet stored there by a fetch or join shows
   * up here without this class setting it.
   */
  val fleet = fleetRepository.fleet

  init {
    // TODO: do this better
    _joinCodeInputValue.value = joinCode ?: ""
    // Uses the IO dispatcher with the shared ApiService handler, so an exception thrown by the
    // fetch goes to that handler instead of the default one.
    viewModelScope.launch(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
      maybeFetchFleet()
    }
  }

  sealed class ViewEffects {
    class ShowNetworkToast(@StringRes val toastStringRes: Int) : ViewEffects()
    class DisplayNetworkError(val toastText: String) : ViewEffects()
    data object ShowSignInScreen : ViewEffects()
    data class OpenFleetOnboarding(val url: String) : ViewEffects()
    data object NavigateToFleetMapFragment : ViewEffects()
  }

  fun onCreateFleetClicked() {
    if (SupabaseRealtimeRepository.getInstance().isLoggedIn()) {
      viewModelScope.launch {
        try {
          // Uses only the first profile value emitted. Any exception while reading it or building
          // the URL drops to the catch, which builds the URL without a profile.
          val profile = profileRepository.user.first()
          val onboardingUrl = FleetUrlUtil.buildFleetOnboardingUrl(profile)
          _viewEffects.send(ViewEffects.OpenFleetOnboarding(onboardingUrl))
        } catch (e: Exception) {
          // Fallback to onboarding URL without profile field
          val fallbackUrl = FleetUrlUtil.buildFleetOnboardingUrl()
          _viewEffects.send(ViewEffects.OpenFleetOnboarding(fallbackUrl))
        }
      }
    } else {
      viewModelScope.launch {
        navigateToSignIn()
      }
    }
  }

  fun onJoinFleetClicked() {
    if (SupabaseRealtimeRepository.getInstance().isLoggedIn()) {
      viewModelScope.launch(ApiService.coroutineExceptionHandler) {
        _isJoinFleetLoading.value = true
        try {
          // Sends whatever the input holds, without checking the six-character pattern. A
          // successful response sends no effect from here.
          val joinFleetResponse = fleetRepository.joinFleet(_joinCodeInputValue.value)
          if (!joinFleetResponse.isSuccessful) {
            // Expects a JSON error body with a display_message string. A null body, malformed JSON
            // or a missing key throws inside the try, so the error is reported and the generic
            // network toast is shown instead.
            val json = JSONObject(checkNotNull(joinFleetResponse.errorBody()).string())
            val errorMessage = json.getString("display_message")
            _viewEffects.send(ViewEffects.DisplayNetworkError(errorMessage))
          }
        } catch (e: Throwable) {
          SentryCrashReporter.report(e)
          sendNetworkErrorToast()
        }
        // Placed after the try/catch so the flag clears both after success and after a handled
        // failure.
        _isJoinFleetLoading.value = false
      }
    } else {
      viewModelScope.launch {
        navigateToSignIn()
      }
    }
  }

  private suspend fun maybeFetchFleet() {
    // Set before the login check, so logged-out users see the flag go true and back to false
    // immediately.
    _isLoading.value = true
    if (!SupabaseRealtimeRepository.getInstance().isLoggedIn()) {
      _isLoading.value = false
      return
    }

    val fleetResponse = fleetRepository.fetchFleet()
    // A failed response only triggers a toast; the fleet flow keeps whatever the repository holds.
    if (!fleetResponse.isSuccessful) {
      sendNetworkErrorToast()
    }

    _isLoading.value = false
  }

  companion object {
    // Join codes are exactly 6 characters.
    private val joinCodePattern = Pattern.compile("^.{6}\$").toRegex()
  }

  class Factory(private val joinCode: String?) : ViewModelProvider.Factory {

    /**
     * Ignores modelClass and always builds a CreateFleetViewModel with the stored join code.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return CreateFleetViewModel(joinCode) as T
    }
  }

  fun setJoinCodeInputValue(joinCode: String) {
    _joinCodeInputValue.value = joinCode
  }

  private suspend fun sendNetworkErrorToast() {
    _viewEffects.send(ViewEffects.ShowNetworkToast(R.string.network_error))
  }

  fun onFleetLoaded(context: Context) {
    viewModelScope.launch {
      navigateToFleetMap()
    }
  }

  private suspend fun navigateToFleetMap() {
    // The flag is read on every call, so a changed config value applies to the next navigation.
    if (remoteConfigRepository.getBoolean("android_enable_user_navigation_repository")) {
      // Clearing the back stack replaces this screen with the fleet map rather than stacking on
      // top of it.
      userNavigationRepository.setViewAction(ViewAction.NavigateToRoute(route = FleetMapScreenRoute, clearBackStack = true, launchSingleTop = true))
    } else {
      _viewEffects.send(ViewEffects.NavigateToFleetMapFragment)
    }
  }

  private suspend fun navigateToSignIn() {
    if (remoteConfigRepository.getBoolean("android_enable_user_navigation_repository")) {
      userNavigationRepository.setViewAction(ViewAction.NavigateToRoute(route = SignInScreenRoute(true)))
    } else {
      _viewEffects.send(ViewEffects.ShowSignInScreen)
    }
  }
}
