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
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.log.LogLevel
import io.intercom.android.sdk.Intercom
import io.sentry.android.core.SentryAndroid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import midanix.ridemeter.api.interceptors.AppInfoInterceptor
import midanix.ridemeter.api.interceptors.AuthInterceptor
import midanix.ridemeter.api.interceptors.ClientErrorReportingInterceptor
import midanix.ridemeter.api.interceptors.RefreshSessionInterceptor
import midanix.ridemeter.common.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.fleetengine.FleetEngineServiceManager
import midanix.ridemeter.notifications.NotificationChannels
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.MeterPayRepository
import midanix.ridemeter.repository.PermissionRequestRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.StartRideRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.onboarding.notificationreminder.OnboardingReminderManager
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.sql.SqliteUtils

open class MeterApplication : Application() {

  companion object {
    // Placeholders: no real account behind any of them (Intercom wants "android_sdk-" and 52 characters).
    private const val REVENUECAT_API_KEY = "goog_placeholder"
    private const val INTERCOM_API_KEY = "android_sdk-placeholder00000000000000000000000000000"
    private const val INTERCOM_APP_ID = "placeholder"

    /** Built in onCreate; reading it earlier throws UninitializedPropertyAccessException. */
    lateinit var httpClient: OkHttpClient

    // Older Kotlin callers use the getter form; the JVM name keeps it apart from the property getter.
    @JvmName("httpClientOf")
    fun getHttpClient(): OkHttpClient = httpClient

    /**
     * Called from MeterActivity.onStart: Tap to Pay needs the Terminal SDK initialized once per
     * process, with MeterPayRepository handing it connection tokens from the backend.
     */
    fun ensureTerminalInitialized(application: Application) {
      if (!Terminal.isInitialized()) {
        Terminal.initTerminal(application, LogLevel.NONE, MeterPayRepository.getInstance(), object : TerminalListener {})
      }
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
    Purchases.configure(PurchasesConfiguration.Builder(this, REVENUECAT_API_KEY).build())
    Intercom.initialize(this, INTERCOM_API_KEY, INTERCOM_APP_ID)

    // RefreshSessionInterceptor retries a 401 through the interceptors after it, so AuthInterceptor
    // puts the refreshed token on the retry.
    httpClient = OkHttpClient.Builder()
      .addInterceptor(AppInfoInterceptor(getAppVersion()))
      .addInterceptor(RefreshSessionInterceptor())
      .addInterceptor(AuthInterceptor())
      .addInterceptor(ClientErrorReportingInterceptor())
      .build()

    DataStoreRepository.initialize(this)
    AnalyticsRepository.initialize(this)
    SqliteUtils.initialize(this)
    PermissionRequestRepository.initialize(this)
    SupabaseRealtimeRepository.initialize(this)
    ProfileRepository.initialize(this)
    StartRideRepository.initialize(this)
    MeterPayRepository.initialize()
    MeterRidingRepository.initialize(this)
    OnboardingReminderManager.initialize(this, AnalyticsRepository.getInstance())
    ForegroundBackgroundListener.init()
    FleetEngineServiceManager.initialize(this)
    RealtimeConnectionFunnel.initialize()
    NotificationChannels.setUpNotifications(packageName, getSystemService(NotificationManager::class.java)!!)
    applicationScope.launch { RemoteConfigRepository.getInstance().initialize() }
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
