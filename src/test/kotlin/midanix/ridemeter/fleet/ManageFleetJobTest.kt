package midanix.ridemeter.fleet

import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.managefleet.ManageFleetViewEffects
import midanix.ridemeter.screens.managefleet.ManageFleetViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 31: manage the fleet: rename, copy / share / regenerate the join code, invite a member,
 * delete (owner) or leave (driver).
 */
@RunWith(RobolectricTestRunner::class)
class ManageFleetJobTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        Fleet.signIn()
    }

    private fun toasted(effects: List<BaseViewEffect>, res: Int) =
        effects.any { (it as? BaseViewEffect.ShowToast)?.message.let { m -> m is StringWrapper.Resource && m.resId == res } }

    @Test
    fun theOwnerRenamesSharesRegeneratesInvitesAndDeletes() {
        runBlocking {
            check(ApiService.getInstance().createFleet().isSuccessful)
            FleetRepository.getInstance().fetchFleet()
        }
        val vm = ManageFleetViewModel.Factory().create(ManageFleetViewModel::class.java)
        val effects = Fleet.collected(vm.viewEffects)
        awaitUntil { vm.uiState.value.joinCode.isNotEmpty() && vm.uiState.value.deleteFleetButton != null }
        assertNull(vm.uiState.value.leaveFleetButton)

        vm.onFleetNameChanged("Night Cabs")
        awaitUntil { vm.uiState.value.saveFleetNameButton?.isEnabled == true }
        vm.onSaveFleetNameClicked()
        awaitUntil { toasted(effects, R.string.update_fleet_success) }
        awaitUntil { vm.uiState.value.fleetNameField?.value == "Night Cabs" && vm.uiState.value.saveFleetNameButton?.isEnabled == false }

        val code = vm.uiState.value.joinCode
        vm.onCopyJoinCodeClicked(context)
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        vm.onShareJoinCodeClicked()
        awaitUntil { ManageFleetViewEffects.ShareJoinCode(code) in effects }
        vm.onGenerateNewJoinCodeClicked()
        awaitUntil { vm.uiState.value.joinCode != code && vm.uiState.value.generateNewJoinCodeButton?.isLoading == false }

        vm.onInviteMemberClicked()
        vm.onInviteDialogSendClicked(context, "new.driver@example.com", "driver")
        awaitUntil { toasted(effects, R.string.invitation_sent) && !vm.uiState.value.inviteDialogState.isVisible }

        vm.onDeleteFleetClicked()
        vm.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics()()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateBack } }
        assertNull(Fleet.fleetOrNull())
    }

    @Test
    fun aDriverCanOnlyLeaveAndMayNotChangeTheJoinCode() {
        val owner = Fleet.Remote()
        val code = owner.createFleet().getString("join_code")
        Fleet.joinInApp(code)
        val vm = ManageFleetViewModel.Factory().create(ManageFleetViewModel::class.java)
        val effects = Fleet.collected(vm.viewEffects)
        awaitUntil { vm.uiState.value.leaveFleetButton != null }
        assertNull(vm.uiState.value.deleteFleetButton)

        vm.onGenerateNewJoinCodeClicked()
        awaitUntil { toasted(effects, R.string.network_error) }
        assertEquals(code, vm.uiState.value.joinCode)
        vm.onInviteDialogSendClicked(context, "someone@example.com", "driver")
        awaitUntil { effects.count { toasted(listOf(it), R.string.network_error) } == 2 }

        vm.onLeaveFleetClicked()
        vm.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics()()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateBack } }
        assertNull(Fleet.fleetOrNull())
        assertNotNull(Fleet.get("/api/fleet/get_fleet", owner.token).optJSONObject("fleet"))
    }
}
