/*
 * Sets up process-wide services once, when the application is created. onCreate delegates to one
 * routine that turns on crash reporting, builds an OkHttp client with three interceptors and a
 * separate Ktor client, then initializes each singleton repository and service in a fixed order.
 * The clients live in companion lateinit fields.
 */
package midanix.ridemeter

import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.OkHttpClient
import midanix.ridemeter.ads.AdsRepository
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.billing.BillingManager
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.fees.FeeLineItemRepository
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.history.TripRepository
import midanix.ridemeter.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.network_interceptors.AppInfoInterceptor
import midanix.ridemeter.network_interceptors.AuthInterceptor
import midanix.ridemeter.network_interceptors.UrlLoggingInterceptor
import midanix.ridemeter.notifications.NotificationChannels
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.sql.SqliteUtils
import midanix.ridemeter.start_ride.StartRideRepository
import midanix.ridemeter.subscription.SubscriptionRepository

open class BaseMeterApplication : Application() {

  companion object {
    /**
     * Reading either client before initializeCommonComponents assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var httpClient: OkHttpClient
    lateinit var ktorClient: HttpClient
  }

  override fun onCreate() {
    super.onCreate()
    initializeCommonComponents()
  }

  private fun initializeCommonComponents() {
    FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = true

    // Interceptors run in the order added, so AuthInterceptor sees the request after
    // AppInfoInterceptor has handled it, and UrlLoggingInterceptor runs last.
    httpClient = OkHttpClient.Builder()
      .addInterceptor(AppInfoInterceptor(getAppVersion()))
      .addInterceptor(AuthInterceptor(this))
      .addInterceptor(UrlLoggingInterceptor(this))
      .build()

    // This client builds its own OkHttp engine, so none of httpClient's interceptors apply to its
    // requests.
    ktorClient = HttpClient(OkHttp) {
      engine {
        config {
          followRedirects(true)
        }
      }
    }

    DataStoreRepository.getInstance(this)
    ApiService.initialize()
    SqliteUtils.initialize(this)
    FirebaseApp.initializeApp(this)
    CurrencyRepository.getInstance(this)
    DispatchRepository.getInstance(this)
    // The results of getInstance are discarded; the calls only create the singletons at startup.
    FareRepository.getInstance(this)
    FeeLineItemRepository.getInstance(this)
    FleetRepository.getInstance(this)
    ProfileRepository.getInstance(this)
    StartRideRepository.getInstance(this)
    SubscriptionRepository.getInstance(this)
    SupabaseRealtimeRepository.initialize(this)
    TripRepository.getInstance()
    ForegroundBackgroundListener.init()
    // The !! aborts startup if the NotificationManager service is missing.
    NotificationChannels.setUpNotifications(packageName, getSystemService(NotificationManager::class.java)!!)
    BillingManager.initialize(this)
    InAppPurchaseUtil.initialize(this)
    AdsRepository.getInstance(this)
  }

  /**
   * Returns versionName, or an empty string when it is null or the lookup fails; a failed lookup
   * is also recorded in Crashlytics.
   */
  fun getAppVersion(): String {
    return try {
      packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
      FirebaseCrashlytics.getInstance().recordException(e)
      ""
    }
  }
}
