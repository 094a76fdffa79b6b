/*
 * Hosts the app's Compose UI and, on creation, starts auth-session observation, sets up remote
 * config, requests user-messaging consent, uploads pending custom fares once and handles
 * notification extras. Notification payloads reach maybeConsumeExtras both at launch and through
 * onNewIntent, and it dispatches on the bundle's "type" string. Trips sync on every resume. After
 * each dismissal the consent form reloads itself, and it is shown again only while consent is
 * still required.
 */
package midanix.ridemeter

import android.content.Intent
import android.os.Bundle
import androidx.activity.EdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.notifications.NotificationUtil
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.sql.SqliteUtils

class ComposeActivity : AppCompatActivity() {

  /**
   * Assigned in onCreate before the consent callbacks that read it can run.
   */
  private lateinit var consentInformation: ConsentInformation
  /**
   * Assigned only inside loadForm's success callback, just before it is shown.
   */
  private lateinit var consentForm: ConsentForm

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    EdgeToEdge.enable(this)
    // Tied to lifecycleScope, so the observation is cancelled when the activity is destroyed.
    SupabaseRealtimeRepository.instance.startObservingAuthSessions(lifecycleScope)


    setContent {
        App()
    }

    val remoteConfig = Firebase.remoteConfig
    val configSettings = remoteConfigSettings {
      // Within one hour of the last fetch, fetchAndActivate uses cached values and does not fetch
      // again.
      minimumFetchIntervalInSeconds = 3600
    }
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    remoteConfig.setConfigSettingsAsync(configSettings)
    // Until a fetch activates, reads return the XML defaults set above.
    remoteConfig.fetchAndActivate()

    // Create a ConsentRequestParameters object.
    val params = ConsentRequestParameters
      .Builder()
      .setConsentDebugSettings(null) // Set tag for under age of consent. Here false means users are not under age
      .setTagForUnderAgeOfConsent(false)
      .build()

    consentInformation = UserMessagingPlatform.getConsentInformation(this)

    // A form is loaded only if one is available, and an update failure is ignored.
    consentInformation.requestConsentInfoUpdate(this, params, {
      if (consentInformation.isConsentFormAvailable) {
        loadForm()
      }
    }, {})

    // take(1) reads just the first preferences emission, so this check runs once per onCreate.
    // Example: the fares are uploaded but the minimum fare is not, and the user is logged in.
    // Every custom fare then gets minimumFareEnabled from minimumFareKey before all fares are
    // uploaded.
    DataStoreRepository.instance.userPreferencesFlow.take(1).onEach { prefs ->
      // Upload custom fares if they or the minimum fare setting were not uploaded yet.
      val uploadedMinFareReal = prefs.hasUploadedMinFare
      val supabaseRealtimeRepository = SupabaseRealtimeRepository.instance
      if ((!prefs.hasUploadedFares || !uploadedMinFareReal) && supabaseRealtimeRepository.isLoggedIn()) {
        // SQLite reads and the upload run off the main thread, and failures go to ApiService's
        // handler.
        withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
          val allCustomFares = SqliteUtils.instance.getAllCustomFares()
          if (!uploadedMinFareReal) {
            allCustomFares.forEach {
              it.minimumFareEnabled = prefs.minimumFareKey
            }
          }
          FareRepository.instance.uploadFares(allCustomFares)
        }
      }
    }.launchIn(lifecycleScope)

    // Sometimes when we start the app, we start with extras
    intent.extras.let { maybeConsumeExtras(it) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A null bundle is skipped here, and maybeConsumeExtras also returns early on null.
    intent.extras?.let { maybeConsumeExtras(it) }
  }

  override fun onResume() {
    super.onResume()
    // Runs each time the activity returns to the foreground, not only at launch.
    ProfileRepository.instance.syncTrips()
  }

  private fun maybeConsumeExtras(bundle: Bundle?) {
    if (bundle == null) return
    // A missing "type" becomes an empty string. When from yields null, nothing happens.
    when (NotificationUtil.NotificationType.from(bundle.getString("type").orEmpty())) {
      NotificationUtil.NotificationType.DISPATCH_UPDATE -> {
        // checkNotNull throws inside this coroutine if any required id is absent.
        lifecycleScope.launch(Dispatchers.IO) {
          NotificationUtil.processIncomingDispatchNotification(
            bundle.getString("dispatch_id").let(::checkNotNull),
            bundle.getString("dispatcher_user_id").let(::checkNotNull),
            bundle.getString("target_user_id").let(::checkNotNull),
          )
        }
      }

      NotificationUtil.NotificationType.TRIP_ESTIMATE_WITH_DESTINATION -> {
        lifecycleScope.launch(Dispatchers.IO) {
          NotificationUtil.processTripEstimateWithDestinationNotification(
            bundle.getString("trip_id").let(::checkNotNull),
            bundle.getString("destination").let(::checkNotNull)
          )
        }
      }

      NotificationUtil.NotificationType.TRIP_UPDATE -> {
        // Runs on the calling thread and passes the "trip" string even when it is null.
        bundle.getString("trip").let(NotificationUtil::processTripUpdate)
      }

      null -> {}
    }
  }

  private fun loadForm() {
    // Logged on every load, including reloads after a dismissal.
    FirebaseAnalytics.getInstance(this).logEvent("consent_form_loaded", null)
    // Loads a consent form.
    UserMessagingPlatform.loadConsentForm(this,
      { consentForm ->
        this.consentForm = consentForm
        // Once the status is no longer REQUIRED, a reload still loads a form but does not show it,
        // which ends the show/reload cycle.
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
          this.consentForm.show(this@ComposeActivity) {
            // Handle dismissal by reloading form.
            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED)
              FirebaseAnalytics.getInstance(this@ComposeActivity).logEvent("consent_obtained", null)

            loadForm()
          }
        }
      }, {
        // A load failure is only logged, and no retry follows.
        FirebaseAnalytics.getInstance(this@ComposeActivity).logEvent("consent_form_load_error", null)
      }
    )
  }

}
