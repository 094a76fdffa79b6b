/*
 * Runs the Manage fleet actions as owner and as driver, mostly by calling ManageFleetViewModel
 * directly and reading its state and collected effects. One test goes through the drawn screen
 * instead. Owner tests create the fleet with the signed-in account through ApiService and load it
 * into FleetRepository before the view model is made. The driver test joins a fleet created by a
 * remote account. Results are checked through toasts, navigation effects, the clipboard, and the
 * fleet as the server returns it to another account.
 */
package midanix.ridemeter.fleet

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.MeterActivity
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.fleetmap.FleetMapViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.managefleet.ManageFleetViewEffects
import midanix.ridemeter.screens.managefleet.ManageFleetViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Manage the fleet: rename, copy / share / regenerate the join code, invite a member,
 * delete (owner) or leave (driver).
 */
@RunWith(RobolectricTestRunner::class)
class ManageFleetJobTest {
    /**
     * A getter, so the application context is looked up at each use.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        Fleet.signIn()
    }

    /**
     * True if any effect is a ShowToast whose message is the string resource res. For example,
     * toasted(effects, R.string.invitation_sent) matches only that toast.
     */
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
        // A non-empty code together with a delete button means the owner's fleet has loaded.
        awaitUntil { vm.uiState.value.joinCode.isNotEmpty() && vm.uiState.value.deleteFleetButton != null }
        assertNull(vm.uiState.value.leaveFleetButton)

        vm.onFleetNameChanged("Night Cabs")
        awaitUntil { vm.uiState.value.saveFleetNameButton?.isEnabled == true }
        vm.onSaveFleetNameClicked()
        awaitUntil { toasted(effects, R.string.update_fleet_success) }
        // After the save, the field shows the new name and Save turns off again, because the name
        // now matches the saved one.
        awaitUntil { vm.uiState.value.fleetNameField?.value == "Night Cabs" && vm.uiState.value.saveFleetNameButton?.isEnabled == false }

        // Kept for the clipboard and share checks, and to prove that regeneration changes the
        // code.
        val code = vm.uiState.value.joinCode
        vm.onCopyJoinCodeClicked(context)
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        vm.onShareJoinCodeClicked()
        awaitUntil { ManageFleetViewEffects.ShareJoinCode(code) in effects }
        vm.onGenerateNewJoinCodeClicked()
        // The new code must differ from the old one, and the button's loading state must end.
        awaitUntil { vm.uiState.value.joinCode != code && vm.uiState.value.generateNewJoinCodeButton?.isLoading == false }

        vm.onInviteMemberClicked()
        // Success shows invitation_sent and hides the invite dialog.
        vm.onInviteDialogSendClicked(context, "new.driver@example.com", "driver")
        awaitUntil { toasted(effects, R.string.invitation_sent) && !vm.uiState.value.inviteDialogState.isVisible }

        vm.onDeleteFleetClicked()
        // The confirm handler is taken from the alert dialog and invoked in place of a tap on
        // confirm.
        vm.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics()()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateBack } }
        assertNull(Fleet.fleetOrNull())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun theOwnerRenamesTheFleetOnTheManageFleetScreen() {
        runBlocking {
            check(ApiService.getInstance().createFleet().isSuccessful)
            FleetRepository.getInstance().fetchFleet()
        }
        // Premium Fleet is needed for the fleet tab to open the map.
        Fleet.setPremiumFleet(true)
        // A second account joins with the fleet's code, so the rename can later be read back with
        // that account's token.
        val member = Fleet.Remote().apply { join(checkNotNull(Fleet.fleetOrNull()).join_code) }
        // The fleet map (and its way to Manage fleet) shows only with the location permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val app = Fleet.App()
        app.await { app.tagged("tab_fleet") != null }
        app.click(app.tagged("tab_fleet"))
        // The map's sheet, with its Manage fleet button, shows no nodes under Robolectric: its view model takes the tap.
        val nav = MeterActivity::class.java.getDeclaredField("navController").apply { isAccessible = true }.get(app.activity) as NavHostController
        app.await { nav.currentBackStackEntry?.destination?.hasRoute(FleetMapScreenRoute::class) == true && app.tagged("fleet_map_screen") != null }
        // The map's view model is taken from the current back stack entry, the instance scoped to
        // that entry, and its Manage fleet handler is called directly.
        ViewModelProvider(nav.currentBackStackEntry!!)[FleetMapViewModel::class.java].onManageFleetClicked()

        val save = "save_fleet_name_button"
        app.await { app.tagged("fleet_name_field") != null && app.tagged(save) != null }
        // Save is disabled while the name is unchanged: a tap on it saves nothing (no toast).
        val toasts = ShadowToast.shownToastCount()
        // Tapped while disabled; the final count check shows this tap added no toast.
        app.tap(save)
        // The name is typed by invoking the field's SetText semantics action.
        app.tagged("fleet_name_field")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Night Cabs"))
        val typed = { app.tagged("fleet_name_field")?.config?.getOrNull(SemanticsProperties.EditableText)?.text == "Night Cabs" }
        app.await(typed)
        // The field and Save share the row: Save keeps its width beside the typed name, and a tap on it saves.
        assertTrue(app.tagged(save)!!.size.width > 0)
        app.tap(save)
        // The member's own request must return the new name, which shows the server saved it.
        app.await { Fleet.get("/api/fleet/get_fleet", member.token).getJSONObject("fleet").getString("name") == "Night Cabs" }
        app.await { Fleet.fleetOrNull()?.name == "Night Cabs" && typed() }
        app.await { ShadowToast.shownToastCount() > toasts }
        // Exactly one more toast: only the second tap on Save produced one.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun aDriverCanOnlyLeaveAndMayNotChangeTheJoinCode() {
        val owner = Fleet.Remote()
        val code = owner.createFleet().getString("join_code")
        Fleet.joinInApp(code)
        val vm = ManageFleetViewModel.Factory().create(ManageFleetViewModel::class.java)
        val effects = Fleet.collected(vm.viewEffects)
        awaitUntil { vm.uiState.value.leaveFleetButton != null }
        // A driver has a leave button but no delete button.
        assertNull(vm.uiState.value.deleteFleetButton)

        vm.onGenerateNewJoinCodeClicked()
        // The driver's regenerate request fails and shows network_error.
        awaitUntil { toasted(effects, R.string.network_error) }
        assertEquals(code, vm.uiState.value.joinCode)
        vm.onInviteDialogSendClicked(context, "someone@example.com", "driver")
        // Counted effect by effect, so the failed invite must add a second network_error toast.
        awaitUntil { effects.count { toasted(listOf(it), R.string.network_error) } == 2 }

        vm.onLeaveFleetClicked()
        vm.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics()()
        awaitUntil { effects.any { it is BaseViewEffect.NavigateBack } }
        assertNull(Fleet.fleetOrNull())
        // The owner can still fetch the fleet, so leaving removes only the driver.
        assertNotNull(Fleet.get("/api/fleet/get_fleet", owner.token).optJSONObject("fleet"))
    }
}
