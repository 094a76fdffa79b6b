/*
 * Drives the fleet intro, the join dialog and the way into the fleet map, mostly through their
 * view models, checking UI state and collected view effects rather than the drawn screen. A fleet
 * created by a separate remote account supplies the join code, and the signed-in user joins it as
 * a driver. The first test walks the intro buttons and the join dialog and waits for Premium Fleet
 * before the map opens. The second checks the back stack once the map is shown, and the third
 * checks that a rejected code leaves no fleet in FleetRepository.
 */
package midanix.ridemeter.fleet

import android.Manifest
import android.app.Application
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.Screen
import midanix.ridemeter.screens.MeterActivity
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.fleetnewuserexperience.FleetNewUserExperienceViewModel
import midanix.ridemeter.screens.joinfleet.JoinFleetViewEffectV2
import midanix.ridemeter.screens.joinfleet.JoinFleetViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The fleet tab for a driver without a fleet: create a fleet (web onboarding), learn more,
 * join by code. The fleet map opens only once the fleet is on a Premium Fleet plan.
 */
@RunWith(RobolectricTestRunner::class)
class FleetIntroJobTest {
    @Before
    fun setUp() {
        Fleet.signIn()
    }

    @Test
    fun createLearnMoreAndJoinByCodeThenTheMapWaitsForPremium() {
        // Another account creates the fleet, so the signed-in user joins it as a driver and not as
        // its owner.
        val code = Fleet.Remote().createFleet().getString("join_code")
        val intro = FleetNewUserExperienceViewModel.Factory().create(FleetNewUserExperienceViewModel::class.java)
        val effects = Fleet.collected(intro.viewEffects)

        intro.uiState.value.createFleetButton.onClick?.invoke()
        // Create fleet must open the web onboarding page with an email query, not an in-app
        // screen.
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToWebPage && it.url.contains("/fleet/onboarding?email=fleet-") } }
        intro.uiState.value.learnMoreButton.onClick?.invoke()
        // A count of two shows that Learn more opened a second web page after the onboarding one.
        awaitUntil { effects.count { it is BaseViewEffect.NavigateToWebPage } == 2 }
        intro.uiState.value.joinFleetButton.onClick?.invoke()
        awaitUntil { intro.uiState.value.isJoinFleetDialogVisible }

        val join = JoinFleetViewModel.Factory().create(JoinFleetViewModel::class.java)
        val joinEffects = Fleet.collected(join.viewEffects)
        // The code is typed with a space inside it and three extra letters. The next assertion
        // requires the field to hold exactly the code, so the field must drop both.
        join.uiState.value.joinCodeTextField.onValueChange(code.take(3) + " " + code.drop(3) + "XYZ")
        assertEquals(code, join.uiState.value.joinCodeTextField.value)
        join.uiState.value.dialogConfirmButton.onClick?.invoke()
        awaitUntil { JoinFleetViewEffectV2.JoinFleetSuccess in joinEffects }

        // In a fleet now: the intro buttons turn off and chat turns on, but without Premium Fleet
        // the map stays closed.
        awaitUntil { !intro.uiState.value.joinFleetButton.isEnabled && intro.uiState.value.chatWithUsButton.isEnabled }
        // Joined but not yet on Premium Fleet: no navigation to the map may have been emitted yet.
        assertFalse(effects.any { it is BaseViewEffect.NavigateToRoute && it.route == FleetMapScreenRoute })
        // Switching Premium on must be enough to bring the map navigation, with no further tap.
        Fleet.setPremiumFleet(true)
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == FleetMapScreenRoute } }
    }

    @Test
    fun theMapReplacesTheIntroSoBackDoesNotReturnToIt() {
        Fleet.joinInApp(Fleet.Remote().createFleet().getString("join_code"))
        Fleet.setPremiumFleet(true)
        // Granted before the app starts, so the map can open from the fleet tab.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val app = Fleet.App()
        app.await { app.tagged("tab_fleet") != null }
        app.click(app.tagged("tab_fleet"))
        // navController is read from the activity by reflection, because the test needs the live
        // back stack.
        val nav = MeterActivity::class.java.getDeclaredField("navController").apply { isAccessible = true }.get(app.activity) as NavHostController
        app.await { nav.currentBackStackEntry?.destination?.hasRoute(FleetMapScreenRoute::class) == true }
        // No FleetManagement entry may remain below the map, so Back from the map cannot land on
        // the intro.
        assertFalse(nav.currentBackStack.value.any { it.destination.hasRoute(Screen.FleetManagement::class) })
    }

    @Test
    fun aWrongCodeLeavesTheDriverOutsideAnyFleet() {
        val join = JoinFleetViewModel.Factory().create(JoinFleetViewModel::class.java)
        val effects = Fleet.collected(join.viewEffects)
        join.uiState.value.joinCodeTextField.onValueChange("12345")
        // With "12345" in the field, Confirm stays disabled, so no join request can be sent.
        assertFalse(join.uiState.value.dialogConfirmButton.isEnabled)
        join.uiState.value.joinCodeTextField.onValueChange("ZZZZZ9")
        join.uiState.value.dialogConfirmButton.onClick?.invoke()
        awaitUntil { effects.any { it is BaseViewEffect.ShowToast } }
        // After the failure, Confirm turns back on so the driver can try again.
        awaitUntil { join.uiState.value.dialogConfirmButton.isEnabled }
        // The repository's fleet is read once, and null means the failed join stored nothing.
        assertNull(runBlocking { FleetRepository.getInstance().fleet.first() })
    }
}
