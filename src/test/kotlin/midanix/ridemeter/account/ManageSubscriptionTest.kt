/*
 * Composes a two-destination NavHost, starting at Support, in which the manage-subscription route
 * shows PaywallScreen. The test navigates there once the graph exists. It then checks that the
 * route is still current, that no activity was started, and that Meter Pro is still off.
 */
package midanix.ridemeter.account

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.Screen
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.PaywallScreen
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The manage-subscription route shows the paywall to an unpaid driver, who stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class ManageSubscriptionTest {
    /**
     * This rule supplies setContent, runOnIdle and waitForIdle for the composition under test.
     */
    @get:Rule val compose = createComposeRule()

    @After fun finishMainWork() = drainMainLooper()

    @Test
    fun theSubscriptionRouteKeepsThePaywallOpenAndGrantsNothing() {
        lateinit var nav: NavHostController
        // The content captures the controller in nav, so the test can navigate from outside the
        // composition.
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Screen.Support) {
                composable<Screen.Support> {}
                composable<ManageSubscriptionScreenRoute> { PaywallScreen(nav) }
            }
        }
        // runOnIdle waits for the first composition, so the graph is set before navigate is
        // called.
        compose.runOnIdle { nav.navigate(ManageSubscriptionScreenRoute) }
        // Lets PaywallScreen compose and run its effects before the checks.
        compose.waitForIdle()

        // Outside Ethiopia the paywall stays; no external pricing page opens.
        assertTrue(nav.currentDestination!!.hasRoute(ManageSubscriptionScreenRoute::class))
        // A null next activity means that nothing was launched.
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity)
        // Showing the paywall grants nothing: Pro stays off.
        assertFalse(SubscriptionRepository.getInstance().isMeterProEnabled.value)
    }
}
