/*
 * Checks that the fleet effect handler turns a ShowToast effect into a toast. The toast text is
 * the string resource filled with the effect's arguments, and Robolectric's toast shadow reads it
 * back.
 */
package midanix.ridemeter.oldcompose

import android.content.Context
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.FleetViewEffectHandler
import midanix.ridemeter.R
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.fullscreen.FullScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** ComposeActivity's fleet effects: a toast effect shows its formatted message. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FleetViewEffectHandlerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun toastEffectShowsTheFormattedMessage() = runBlocking {
        // Only the toast path is exercised, so a fresh FullScreenViewModel and a NavHostController
        // on the application context are enough.
        val handler = FleetViewEffectHandler(context, FullScreenViewModel(), NavHostController(context))
        handler.handle(FleetRepository.ViewEffects.ShowToast(R.string.dispatch_accepted_by, "Ana", "Main St"))
        // The arguments fill the resource's placeholders in order: "Ana" first, then "Main St".
        assertEquals("Ana accepted the dispatch to Main St", ShadowToast.getTextOfLatestToast())
    }
}
