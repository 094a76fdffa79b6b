package midanix.ridemeter.start

import android.Manifest
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository
import org.robolectric.Shadows.shadowOf

/**
 * The Application of every Robolectric test (robolectric.properties): MeterApplication itself,
 * after the install-time INTERNET permission that a device grants and Robolectric does not
 * (RevenueCat's Purchases.configure refuses to start without it), and with the app's own
 * Environment setting on LOCALHOST (the stubs/ server), stored before onCreate builds the
 * services from it. Firebase Sessions binds its lifecycle service and messages it; Robolectric
 * binds no service by itself, so a Messenger that drops the messages stands in for it.
 * A device's runtime has a default uncaught-exception handler that logs the crash; a bare JVM has
 * none, and Crashlytics then ends the whole test JVM with no trace, so one that prints it stands in.
 */
class TestMeterApplication : MeterApplication() {
  override fun onCreate() {
    shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
    shadowOf(this).setComponentNameAndServiceForBindService(
      ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
      Messenger(Handler(Looper.getMainLooper())).binder,
    )
    if (Thread.getDefaultUncaughtExceptionHandler() == null) {
      Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        System.err.println("Uncaught exception in thread ${thread.name}")
        error.printStackTrace()
      }
    }
    DataStoreRepository.initialize(this)
    runBlocking { DataStoreRepository.getInstance().setEnvironment(Environment.LOCALHOST) }
    super.onCreate()
  }
}
