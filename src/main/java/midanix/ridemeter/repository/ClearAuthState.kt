/*
 * Handles a not-authenticated session status. On sign-out it wipes cached repositories, SQLite
 * rows, the messaging token and stored account data. Then, in every case, it resets Intercom,
 * Purchases and Sentry user identity and publishes the status.
 */
package midanix.ridemeter.repository

import com.google.firebase.messaging.FirebaseMessaging
import com.revenuecat.purchases.Purchases
import io.github.jan.supabase.auth.status.SessionStatus
import io.intercom.android.sdk.Intercom
import midanix.ridemeter.logging.SentryUserManager
import midanix.ridemeter.sql.SqliteUtils

internal suspend fun clearAuthState(
  sessionStatus: SessionStatus.NotAuthenticated,
  realtimeRepository: SupabaseRealtimeRepository,
  analyticsRepository: AnalyticsRepository,
) {
  AnalyticsRepository.getInstance().track("not_authenticated")
  // Local data is wiped only for an explicit sign-out; other not-authenticated states keep cached
  // data and get only the identity resets below.
  if (sessionStatus.isSignOut) {
    val dispatchRepository = DispatchRepository.getInstance()
    val fareRepository = FareRepository.getInstance()
    val feeLineItemRepository = FeeLineItemRepository.getInstance()
    val profileRepository = ProfileRepository.getInstance()
    val tripRepository = TripRepository.getInstance()
    fareRepository.clearAllData()
    dispatchRepository.clearAllData()
    feeLineItemRepository.clearAllData()
    FleetRepository.getInstance().clearAllData()
    profileRepository.deleteAllItems()
    realtimeRepository.maybeUnsubscribe()
    tripRepository.resetPaginationData()
    FirebaseMessaging.getInstance().deleteToken()
    SqliteUtils.getInstance().deleteRideServices()
    SqliteUtils.getInstance().deleteUploadedTrips()
    analyticsRepository.reset()
    realtimeRepository.dataStoreRepository.clearUserAccountData()
  }
  Intercom.client().logout()
  Intercom.client().loginUnidentifiedUser()
  val appUserID = Purchases.sharedInstance.appUserID
  // logOut is skipped when the user id is empty or equals the anonymous id marker.
  if (appUserID.isNotEmpty() && appUserID != "\$RCAnonymousID") {
    Purchases.sharedInstance.logOut()
  }
  SentryUserManager.clearUser()
  // This is set last, so observers of the processed status see it only after all the cleanup above
  // has run.
  realtimeRepository._processedAuthStatus.value = sessionStatus
}
