package midanix.ridemeter.start

import android.Manifest
import midanix.ridemeter.MeterApplication
import org.robolectric.Shadows.shadowOf

/**
 * The Application of every Robolectric test (robolectric.properties): MeterApplication itself,
 * after the install-time INTERNET permission that a device grants and Robolectric does not
 * (RevenueCat's Purchases.configure refuses to start without it).
 */
class TestMeterApplication : MeterApplication() {
  override fun onCreate() {
    shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
    super.onCreate()
  }
}
