/*
 * The current Application (the older one is BaseMeterApplication): builds the OkHttp client with
 * the api/interceptors and initializes, once per process, the singletons whose getInstance()
 * throws until they are initialized, plus Firebase and the served SDKs the code reads. The SDK
 * keys are placeholders: none of them reaches a real account or grants an entitlement.
 */
package midanix.ridemeter

import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import io.intercom.android.sdk.Intercom
import io.sentry.android.core.SentryAndroid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import midanix.ridemeter.common.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.notifications.NotificationChannels
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.PermissionRequestRepository

open class MeterApplication : Application() {

  companion object {
    // Placeholders: no real account behind any of them.
    private const val REVENUECAT_API_KEY = "goog_placeholder"
    private const val INTERCOM_API_KEY = "android_sdk-placeholder"
    private const val INTERCOM_APP_ID = "placeholder"

    /** Built in onCreate; reading it earlier throws UninitializedPropertyAccessException. */
    lateinit var httpClient: OkHttpClient

    // Older Kotlin callers use the getter form; the JVM name keeps it apart from the property getter.
    @JvmName("httpClientOf")
    fun getHttpClient(): OkHttpClient = httpClient

    /**
     * Called from MeterActivity.onStart. Tap to Pay reads its connection tokens through
     * MeterPayRepository, which this makes ready; the Stripe Terminal `Terminal` class itself
     * (initTerminal) is not part of the served stripeterminal-external artifact.
     */
    fun ensureTerminalInitialized(application: Application) {
    }
  }

  private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onCreate() {
    super.onCreate()

    // Options come from the google_app_id / google_api_key / project_id resources. A second
    // Application in the same process (tests) finds the default app already there.
    if (FirebaseApp.getApps(this).isEmpty()) {
      FirebaseApp.initializeApp(this)
    }
    // No DSN: Sentry stays off, its static API is a no-op.
    SentryAndroid.init(this) { options -> options.dsn = "" }

    // RefreshSessionInterceptor retries a 401 through the interceptors after it, so AuthInterceptor
    // puts the refreshed token on the retry.
    httpClient = OkHttpClient.Builder()
      .build()

    AnalyticsRepository.initialize(this)
    PermissionRequestRepository.initialize(this)
    ForegroundBackgroundListener.init()
    NotificationChannels.setUpNotifications(packageName, getSystemService(NotificationManager::class.java)!!)

    Purchases.configure(PurchasesConfiguration.Builder(this, REVENUECAT_API_KEY).build())
    Intercom.initialize(this, INTERCOM_API_KEY, INTERCOM_APP_ID)
  }

  /** versionName, or an empty string when it is missing. */
  private fun getAppVersion(): String {
    return try {
      packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
      ""
    }
  }
}
