/*
 * Signs in and keeps the returned email, then drives the profile view model through the loaded
 * profile, the saved names and the logout. The save button is checked off at load, on after the
 * edits, and off again after the save.
 */
package midanix.ridemeter.trips

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.profile.ProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The profile screen shows the driver's email, saves a changed name and business name on
 * the server, and logs out.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest {
    /**
     * Set by signIn, which returns the account's email.
     */
    private lateinit var email: String

    @Before
    fun setUp() {
        email = Trips.signIn()
    }

    @Test
    fun editNameAndBusinessNameThenLogOut() {
        val vm = Trips.viewModel<ProfileViewModel>(ProfileViewModel.Factory())
        // The email shown must be the one the test signed in with.
        awaitUntil { vm.uiState.value.emailText == StringWrapper.fromString(email) }
        assertFalse(vm.uiState.value.saveButton.isEnabled)

        vm.uiState.value.fullNameField.onValueChange("Ana Driver")
        vm.uiState.value.businessNameField.onValueChange("Ana Cabs")
        awaitUntil { vm.uiState.value.saveButton.isEnabled }
        // Collected after the edits, so the first toast is taken to be the save's.
        val effects = Trips.collected(vm.viewEffects)
        vm.uiState.value.saveButton.onClick!!.invoke()
        awaitUntil { effects.any { it is BaseViewEffect.ShowToast } }
        assertEquals(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.update_profile_success)), effects.first { it is BaseViewEffect.ShowToast })
        awaitUntil { !vm.uiState.value.saveButton.isEnabled }

        // The server's profile holds both new names.
        val profile = runBlocking { ApiService.getInstance().getProfile().body()!!.user }
        assertEquals("Ana Driver", profile.full_name)
        assertEquals("Ana Cabs", profile.taxi_company_name)

        vm.uiState.value.logoutButton.onClick!!.invoke()
        // After logout the realtime repository reports no signed-in user.
        awaitUntil { !SupabaseRealtimeRepository.getInstance().isLoggedIn() }
    }
}
