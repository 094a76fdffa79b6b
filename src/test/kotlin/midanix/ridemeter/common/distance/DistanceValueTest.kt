/*
 * Checks that DistanceValue formats meters as kilometres to one decimal when metric and as miles
 * otherwise. For example, 5000 m is about 3.107 mi, shown as 3.1 mi.
 */
package midanix.ridemeter.common.distance

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DistanceValueTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun formatsTheRideDistanceInTheUsersUnit() {
        assertEquals("1.5 km", DistanceValue(1500f, isMetric = true).format().resolve(context))
        assertEquals("3.1 mi", DistanceValue(5000f, isMetric = false).format().resolve(context))
    }
}
