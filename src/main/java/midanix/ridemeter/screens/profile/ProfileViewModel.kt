/*
 * Backs the profile screen: it shows the signed-in user's photo, email, phone and trip count, lets
 * the full name and business name be edited and saved, and handles logout. Two flows hold a name
 * pair each: originalUser is the last known stored values and editingUser is what the fields show.
 * Both are reset from the repository's user stream, and every change to either one, to the user or
 * to the trip count rebuilds the whole UI state. Saving sends only the edited fields and, on
 * success, moves the baseline to the saved values.
 */
package midanix.ridemeter.screens.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.clickable.ClickableState

class ProfileViewModel(
    private val profileRepository: ProfileRepository,
    private val supabaseRepository: SupabaseRealtimeRepository
) : BaseViewModel<ProfileUiState>(ProfileUiState()) {

    override val testTag: String = "profile"

    /**
     * The baseline that edits are compared against; the save button is enabled only while
     * editingUser differs from it.
     */
    private val originalUser = MutableStateFlow(EditingUser())
    private val editingUser = MutableStateFlow(EditingUser())

    init {
        // Each emission of the user overwrites both baseline and edits, so unsaved typing is
        // replaced whenever the repository emits a new user; a null user yields two empty strings.
        profileRepository.user.onEach {
            val user = EditingUser(
                fullName = it?.full_name ?: "",
                businessName = it?.taxi_company_name ?: ""
            )
            originalUser.value = user
            editingUser.value = user
        }.launchIn(viewModelScope)

        // Re-runs whenever any of the four flows emits, copying the existing field and button
        // states so that loading flags set elsewhere survive; the callbacks are re-attached as
        // function references each time.
        combine(
            profileRepository.user,
            profileRepository.numberOfTrips,
            editingUser,
            originalUser
        ) { profile, numberOfTrips, user, originalUser ->
            updateUiState { uiState ->
                uiState.copy(
                    profileImageUrl = profile?.profile_photo_url,
                    numberOfTripsText = StringWrapper.fromResource(R.string.trips_quantity, numberOfTrips),
                    emailText = StringWrapper.fromString(profile?.email ?: ""),
                    fullNameField = uiState.fullNameField.copy(
                        value = user.fullName,
                        onValueChange = ::onNameChange
                    ),
                    phoneNumberField = uiState.phoneNumberField.copy(
                        value = profile?.phone ?: "",
                        onClick = ::onPhoneNumberClicked
                    ),
                    businessNameField = uiState.businessNameField.copy(
                        value = user.businessName,
                        onValueChange = ::onBusinessNameChange
                    ),
                    saveButton = uiState.saveButton.copy(
                        isEnabled = user.isDifferent(originalUser),
                        onClick = ::onSaveClicked
                    ),
                    logoutButton = uiState.logoutButton.copy(onClick = ::onLogOutClicked),
                    avatarClickableState = ClickableState.withAnalytics(
                        testTag = "profile_avatar_circle",
                        analyticsEventName = "profile_avatar_clicked",
                        analyticsProperties = mapOf("screen" to "profile", "action" to "edit_photo"),
                        onClick = ::onAvatarClicked
                    )
                )
            }
        }.launchIn(viewModelScope)

        // Starts the first load as soon as the view model is built.
        viewModelScope.launch {
            onRefresh()
        }
    }

    /**
     * Opens the sign-in web page with a redirect to the photo page, so the photo is changed in the
     * browser rather than in the app.
     */
    private fun onAvatarClicked() {
        val url = Uri.parse("https://www.sample-service.example/signin").buildUpon()
            .appendQueryParameter("redirect", "/app/account/profile_photo")
            .build()
            .toString()
        sendViewEffect(BaseViewEffect.NavigateToWebPage(url))
    }

    /**
     * The phone number cannot be edited in place; clicking it sends the user to the web flow for
     * changing it.
     */
    private fun onPhoneNumberClicked() {
        val url = Uri.parse("https://www.sample-service.example/signin").buildUpon()
            .appendQueryParameter("redirect", "/verify_otp/phone/change")
            .build()
            .toString()
        sendViewEffect(BaseViewEffect.NavigateToWebPage(url))
    }

    /**
     * Changes only the working copy; the baseline stays until a save succeeds.
     */
    private fun onNameChange(name: String) {
        editingUser.value = editingUser.value.copy(
            fullName = name
        )
    }

    private fun onBusinessNameChange(businessName: String) {
        editingUser.value = editingUser.value.copy(
            businessName = businessName
        )
    }

    /**
     * Runs the request off the main thread; the loading flag is set first and is cleared in
     * finally, whether the call succeeds, fails or throws.
     */
    private fun onSaveClicked() {
        CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
            updateUiState {
                it.copy(saveButton = it.saveButton.copy(isLoading = true))
            }
            try {
                // Both values are read once, so typing during the request does not change what is
                // sent or what becomes the new baseline.
                val original = originalUser.value
                val editing = editingUser.value
                // Only changed, non-blank fields are sent; the rest stay null
                val response = profileRepository.updateProfile(
                    nameChange = if (editing.isFullNameDifferent(original)) editing.fullName.trim().takeIf { it.isNotEmpty() } else null,
                    businessNameChange = if (editing.isBusinessNameDifferent(original)) editing.businessName.trim().takeIf { it.isNotEmpty() } else null
                )
                // For example, with a baseline of "Anna" and an edit of "  Ann ", "Ann" is sent
                // and the business name is null; an edit of "   " is also sent as null.
                if (response.isSuccessful) {
                    // Makes the values that were sent the new baseline, so the save button stays
                    // enabled only for edits made after they were read.
                    originalUser.value = editing
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            StringWrapper.fromResource(R.string.update_profile_success)
                        )
                    )
                } else {
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            StringWrapper.fromResource(R.string.update_profile_fail)
                        )
                    )
                }
            } catch (e: Throwable) {
                // A thrown error is reported and shown with the same failure toast as a rejected
                // response.
                SentryCrashReporter.report(e)
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        StringWrapper.fromResource(R.string.update_profile_fail)
                    )
                )
            } finally {
                updateUiState {
                    it.copy(saveButton = it.saveButton.copy(isLoading = false))
                }
            }
        }
    }

    /**
     * The keyboard is dismissed before logging out so that it does not stay open over the screen.
     */
    private fun onLogOutClicked() {
        AnalyticsRepository.getInstance().track("sign out button clicked")
        sendViewEffect(BaseViewEffect.DismissKeyboard)
        // The loading flag is cleared only when logOut throws; on success the button keeps showing
        // loading.
        viewModelScope.launch {
            updateUiState {
                it.copy(logoutButton = it.logoutButton.copy(isLoading = true))
            }
            try {
                withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
                    supabaseRepository.logOut()
                }
            } catch (e : Throwable) {
                SentryCrashReporter.report(e)
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        StringWrapper.fromResource(R.string.network_error)
                    )
                )
                updateUiState {
                    it.copy(logoutButton = it.logoutButton.copy(isLoading = false))
                }
            }
        }
    }

    /**
     * Trip sync runs first and its failure only shows a toast; the profile and trip count are
     * fetched afterwards in either case.
     */
    override suspend fun refreshAction() {
        val syncSuccessful = withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
            TripRepository.getInstance().syncTrips()
        }
        if (! syncSuccessful) {
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.trip_upload_failed)))
        }
        // getProfile and fetchTripCount run in sequence on the IO dispatcher.
        withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
            profileRepository.getProfile()
            profileRepository.fetchTripCount()
        }
    }

    /**
     * Builds the view model from the repository singletons; the cast is unchecked and ignores
     * modelClass, so it returns a ProfileViewModel whatever class is asked for.
     */
    class Factory() : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ProfileViewModel(
                profileRepository = ProfileRepository.getInstance(),
                supabaseRepository = SupabaseRealtimeRepository.getInstance()
            ) as T
        }
    }
}
