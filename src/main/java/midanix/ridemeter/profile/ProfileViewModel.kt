/*
 * Backs a profile screen by holding editable copies of the user's name, business name, Venmo
 * username and email, which are seeded from the repository's user flow and compared with it to
 * decide whether saving is offered. One-shot UI actions such as going back, opening a URL or
 * showing a toast pass through a channel exposed as a flow, so each effect reaches one collector
 * once. Sign-out, save, refresh and the Stripe button call the repository or ApiService, report
 * results as toasts and toggle flags that drive progress indicators.
 */
package midanix.ridemeter.profile

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Profile
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository

class ProfileViewModel(
  application: Application,
  private val profileRepository: ProfileRepository,
  private val dataStoreRepository: DataStoreRepository,
  private val supabaseRepository: SupabaseRealtimeRepository
) : AndroidViewModel(application) {
  /**
   * Ignores modelClass and always builds a ProfileViewModel from singleton repositories, so the
   * unchecked cast holds only when this class is requested.
   */
  class Factory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ProfileViewModel(
      application,
      ProfileRepository.getInstance(application),
      DataStoreRepository.getInstance(application),
      SupabaseRealtimeRepository.getInstance()) as T
  }

  sealed class ViewEffects {
    object GoBack : ViewEffects()
    object LaunchLearnMoreScreen : ViewEffects()
    class LaunchUrl(val url: String) : ViewEffects()
    class ShowNetworkToast(val toastText: String) : ViewEffects()
  }

  /**
   * A default Channel has no buffer: send suspends until the screen collects, and trySend (used in
   * save) drops the effect if no collector is waiting at that moment.
   */
  private val _viewEffects = Channel<ViewEffects>()
  val viewEffects = _viewEffects.receiveAsFlow()

  private val _nameInputValue = MutableStateFlow("")
  val nameInputValue = _nameInputValue.asStateFlow()

  private val _businessNameInputValue = MutableStateFlow("")
  val businessNameInputValue = _businessNameInputValue.asStateFlow()

  private val _venmoUserName = MutableStateFlow("")
  val venmoUserName = _venmoUserName.asStateFlow()

  private val _emailInputValue = MutableStateFlow("")
  val emailInputValue = _emailInputValue.asStateFlow()

  val user = profileRepository.user

  val numberOfTrips = profileRepository.numberOfTrips

  /**
   * Re-runs whenever any of the five flows changes, and the first field that differs decides the
   * result. If the name differs, the result is true whatever the email holds. Email validity
   * matters only when email is the sole changed field, so typing "a@" with nothing else edited
   * emits false.
   */
  val shouldShowSaveButton = combineTransform(user, nameInputValue, businessNameInputValue, venmoUserName, emailInputValue) { user, name, businessName, venmo, email ->
    when {
      areStringsDifferent(name, user?.full_name) -> emit(true)
      areStringsDifferent(businessName, user?.taxi_company_name) -> emit(true)
      areStringsDifferent(venmo, user?.venmo_username) -> emit(true)
      areStringsDifferent(email, user?.email) -> emit(Patterns.EMAIL_ADDRESS.toRegex().matches(email))
      else -> emit(false)
    }
  }

  private val _isSigningOut = MutableStateFlow(false)
  val isSigningOut = _isSigningOut.asStateFlow()


  private val _isRefreshing = MutableStateFlow(false)
  val isRefreshing = _isRefreshing.asStateFlow()

  private val _isError = MutableStateFlow(false)
  val isError = _isError.asStateFlow()

  val isLoading = profileRepository.isInitializingAccount

  fun onBackPressed() {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.GoBack)
    }
  }

  // Null and empty strings count as equal.
  private fun areStringsDifferent(string1: String?, string2: String?) : Boolean {
    // ("", null) gives false and ("Ann", null) gives true. Anything else is plain inequality, so
    // "ann" and "Ann" differ.
    return if (string1.isNullOrEmpty() && string2.isNullOrEmpty()) { false } else { string1 != string2 }
  }

  fun logOut() {
    viewModelScope.launch {
      _isSigningOut.value = true
      try {
        val app = getApplication<Application>()
        withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
          if (profileRepository.logOut(app)) {
            // Launched in viewModelScope rather than inside withContext, so the IO block and the
            // finally do not wait for a collector to take GoBack. The failure branch below does
            // wait for the toast to be collected before the flag clears.
            viewModelScope.launch {
              _viewEffects.send(ViewEffects.GoBack)
            }
          } else {
            _viewEffects.send(ViewEffects.ShowNetworkToast(app.getString(R.string.network_error)))
          }
        }
      } catch (t: Throwable) {
        // A thrown error is recorded to Crashlytics and shown as the same network toast as a false
        // logOut result.
        FirebaseCrashlytics.getInstance().recordException(t)
        _viewEffects.send(ViewEffects.ShowNetworkToast(getApplication<Application>().getString(R.string.network_error)))
      } finally {
        // Clears the signing-out flag on success, on a false result and on an exception alike.
        _isSigningOut.value = false
      }
    }
  }

  fun setName(name: String) {
    _nameInputValue.value = name
  }

  fun setEmail(email: String) {
    _emailInputValue.value = email
  }

  fun setBusinessName(businessName: String) {
    _businessNameInputValue.value = businessName
  }

  fun setVenmoUserName(venmoUserName: String) {
    _venmoUserName.value = venmoUserName
  }

  fun save() {
    // Runs in its own scope rather than viewModelScope, so it is not cancelled when the ViewModel
    // is cleared, and its toasts use trySend.
    CoroutineScope(Dispatchers.IO).launch (ApiService.coroutineExceptionHandler){
      val context = getApplication<Application>()
      try {
        // Each argument is the input only if it differs from the profile, otherwise null. Email
        // must also match the address pattern. If only Venmo changed to "newname", the call
        // becomes (null, null, "newname", null). Clearing a stored name sends "".
        val profileResult = profileRepository.updateProfile(nameInputValue.value.takeIf { areStringsDifferent(it, user.value?.full_name) },
        businessNameInputValue.value.takeIf { areStringsDifferent(it, user.value?.taxi_company_name) },
        venmoUserName.value.takeIf { areStringsDifferent(it, user.value?.venmo_username) },
        emailInputValue.value.takeIf { areStringsDifferent(it, user.value?.email) && Patterns.EMAIL_ADDRESS.toRegex().matches(it) }
        )

        // Any non-successful response shows the failure toast, the same toast a thrown error
        // produces.
        if (profileResult.isSuccessful) {
          _viewEffects.trySend(ViewEffects.ShowNetworkToast(context.getString(R.string.update_profile_success)))
        } else {
          _viewEffects.trySend(ViewEffects.ShowNetworkToast(context.getString(R.string.update_profile_fail)))
        }
      } catch (t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(t)
        _viewEffects.trySend(ViewEffects.ShowNetworkToast(getApplication<Application>().getString(R.string.update_profile_fail)))
      }
    }
  }

  fun refresh() {
    // Trip sync is started before, and outside, the coroutine, so isRefreshing tracks only the
    // getProfile call.
    profileRepository.syncTrips(getApplication())
    viewModelScope.launch(ApiService.coroutineExceptionHandler) {
      _isRefreshing.value = true
      profileRepository.getProfile()
      _isRefreshing.value = false
    }
  }

  private val _isLoadingStripeLink = MutableStateFlow(false)
  val isLoadingStripeLink = _isLoadingStripeLink.asStateFlow()

  fun stripeAccountLinkClick() {
    viewModelScope.launch (ApiService.coroutineExceptionHandler) {
      _isLoadingStripeLink.value = true
      try {
      val currentUser = user.value
      // Only the first Stripe account is checked. With charges enabled it opens the dashboard,
      // otherwise it asks the API for an account link.
      if (currentUser?.stripe_account?.isNotEmpty() == true && currentUser.stripe_account[0].charges_enabled == true) {
        _viewEffects.send(ViewEffects.LaunchUrl("https://dashboard.stripe.com/dashboard"))
      } else {
        val result = ApiService.instance.stripeAccountLink()
        if (result.isSuccessful) {
          _viewEffects.send(ViewEffects.LaunchUrl(checkNotNull(result.body()).account_link_url))
        } else {
          _viewEffects.send(ViewEffects.ShowNetworkToast(getApplication<Application>().getString(R.string.network_error)))
        }
      }
      } finally {
        // Clears the loading flag whichever branch ran, including when a send or the API call
        // throws.
        _isLoadingStripeLink.value = false
      }
    }
  }

  /**
   * Uses the same first-account rule as stripeAccountLinkClick. A null user, a null list or an
   * empty list gives false.
   */
  val areChargesEnabled = user.map {
    it?.stripe_account?.getOrNull(0)?.charges_enabled == true
  }

  /**
   * Read once when the ViewModel is built, so later session changes are not reflected. With no
   * session the value is "".
   */
  val accessToken = supabaseRepository.userSession?.accessToken ?: ""

  init {
    user.onEach {
      // Seed the input fields from the loaded profile.
      if (it != null) {
        // Every non-null user emission overwrites the inputs, so a refreshed profile discards
        // unsaved edits. Null emissions leave the inputs untouched.
        _nameInputValue.value = it.full_name ?: ""
        _emailInputValue.value = it.email
        _venmoUserName.value = it.venmo_username ?: ""
        _businessNameInputValue.value= it.taxi_company_name ?: ""
      }
    }.launchIn(viewModelScope)

    // A profile-load error becomes a toast and sets isError, which nothing here resets to false.
    profileRepository.viewEffects.onEach {
      when (it) {
        is ProfileRepository.ViewEffects.ShowLoadingProfileError -> {
          _viewEffects.send(ViewEffects.ShowNetworkToast(getApplication<MeterApplication>().getString(it.stringRes)))
          _isError.value = true
        }
      }
    }.launchIn(viewModelScope)
  }

}
