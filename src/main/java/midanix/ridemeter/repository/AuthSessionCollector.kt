/*
 * Handles each Supabase auth session status. On sign-in, it records analytics for the session
 * source and fetches user info. It then identifies the user to Intercom, Sentry, RevenueCat and
 * analytics, starts a background purchase and analytics sync, and publishes the status to the
 * repository's `_processedAuthStatus`. NotAuthenticated is handed to the repository on an IO
 * coroutine. Refresh failures are split: network errors and 502, 503 or 504 server errors keep the
 * session and mark the connection RECONNECTING, while any other cause marks it DISCONNECTED and
 * signs out.
 */
package midanix.ridemeter.repository

import android.util.Log

import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.logInWith

import io.github.jan.supabase.auth.status.RefreshFailureCause
import io.github.jan.supabase.auth.status.SessionSource
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.exceptions.RestException
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import midanix.ridemeter.common.ConnectionState
import midanix.ridemeter.common.ConnectionStatusManager
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryUserManager

/**
 * Handles SessionStatus emissions from Supabase auth.
 */
class AuthSessionCollector(
    private val repository: SupabaseRealtimeRepository
) : FlowCollector<SessionStatus> {

    /**
     * Runs once per emitted status, and the upstream flow waits until it returns, but the
     * coroutines launched below are not awaited.
     */
    override suspend fun emit(status: SessionStatus) {
        Log.d("SupabaseRealtimeRepository", "Session status: $status")
        val analytics = AnalyticsRepository.getInstance()

        when (status) {
            is SessionStatus.Authenticated -> {
                AnalyticsRepository.getInstance().track("authenticated")
                // Storage and Refresh both record "refreshed_session", but only a Refresh moves
                // the connection to CONNECTED, the state that follows the RECONNECTING set by a
                // retryable refresh failure below.
                when (val source = status.source) {
                    is SessionSource.SignIn -> analytics.track("signed_in")
                    is SessionSource.Storage -> analytics.track("refreshed_session")
                    SessionSource.AnonymousSignIn -> analytics.track("anonymous_sign_in")
                    SessionSource.External -> analytics.track("external_sign_in")
                    is SessionSource.Refresh -> {
                        analytics.track("refreshed_session")
                        ConnectionStatusManager.instance.setConnectionState(ConnectionState.CONNECTED)
                    }
                    SessionSource.Unknown -> analytics.track("unknown_sign_in")
                    else -> analytics.track("unknown_sign_in")
                }
                repository.fetchUserInfo()

                // The `!!` assertions need the session to carry a user with an id and an email; if
                // either is null, emit throws here and none of the later identification steps run.
                val intercomIdentity =
                    Registration()
                        .withUserId(status.session.user?.id!!)
                        .withEmail(status.session.user?.email!!)
                // The repository's `userRegistrationCallback` receives the result of the Intercom
                // login.
                Intercom.client().loginIdentifiedUser(intercomIdentity, repository.userRegistrationCallback)

                // Sentry is given the nullable email and id as they are, unlike the Intercom and
                // RevenueCat calls.
                SentryUserManager.identifyUser(status.session.user?.email, status.session.user?.id)

                // RevenueCat is keyed by the same Supabase user id. Its callbacks are not awaited
                // here. On success it syncs purchases, sets the contact details and only then
                // checks entitlements. On error it only records an analytics event.
                Purchases.sharedInstance.logInWith(
                    status.session.user?.id!!,
                    onError = { AnalyticsRepository.getInstance().track("purchases_login_error") },
                    onSuccess = { customerInfo, _ ->
                        Purchases.sharedInstance.syncPurchases()
                        Purchases.sharedInstance.setEmail(status.session.user?.email)
                        status.session.user?.phone?.takeIf { it.isNotBlank() }?.let {
                            Purchases.sharedInstance.setPhoneNumber(it)
                        }
                        SubscriptionRepository.getInstance().checkEntitlements()
                    }
                )

                // Analytics uses the same user id as Intercom and RevenueCat, with the email
                // attached as a user property.
                analytics.identify(status.session.user?.id!!)
                analytics.set(
                    org.json
                        .JSONObject()
                        .apply { put("email", status.session.user?.email) }
                )
                // A fresh IO scope lets the sync run without holding up the session flow.
                CoroutineScope(Dispatchers.IO).launch {
                    repository.syncPurchasesAndAnalytics()
                }
                // The status is published only after all identification calls above have been
                // issued, so observers see Authenticated last.
                repository._processedAuthStatus.value = status
            }
            is SessionStatus.NotAuthenticated -> {
                // This branch leaves `_processedAuthStatus` alone here, and the handler may run
                // after emit has already returned.
                CoroutineScope(Dispatchers.IO).launch {
                    repository.handleNotAuthenticated(status, analytics)
                }
            }
            // The startup state is published at once, with no identification or connection change.
            SessionStatus.Initializing -> {
                AnalyticsRepository.getInstance().track("loading_from_storage")
                repository._processedAuthStatus.value = status
            }
            is SessionStatus.RefreshFailure -> {
                Log.d("SupabaseRealtimeRepository", "SessionStatus.RefreshFailure detected - cause: ${status.cause}")
                AnalyticsRepository.getInstance().track("auth_refresh_failure")

                // For example, an InternalServerError with status 503 only marks the connection
                // RECONNECTING, while one with 500, or any other cause, marks it DISCONNECTED and
                // signs out.
                when (status.cause) {
                    is RefreshFailureCause.InternalServerError -> {
                        // The explicit cast is needed because Kotlin cannot smart-cast a property
                        // that is declared in another module.
                        val errorCause = status.cause as RefreshFailureCause.InternalServerError
                        if (isRetryable(errorCause.exception)) {
                            // Retryable: log, report and show reconnecting
                            Log.d("SupabaseRealtimeRepository", "RefreshFailure: InternalServerError (retryable) - ${errorCause.exception.message}")
                            // Retryable failures are still reported to Sentry, even though the
                            // session is kept.
                            SentryCrashReporter.report(errorCause.exception)
                            ConnectionStatusManager.instance.setConnectionState(ConnectionState.RECONNECTING)
                        } else {
                            // Non-retryable InternalServerError: force sign out
                            Log.w("SupabaseRealtimeRepository", "RefreshFailure: Non-retryable cause (${errorCause.javaClass.simpleName}), forcing sign out")
                            // The exception is logged through Sentry's logcat adapter rather than
                            // through SentryCrashReporter.
                            SentryLogcatAdapter.e(
                                "SupabaseRealtimeRepository",
                                "RefreshFailure: InternalServerError (non-retryable) - ${errorCause.exception.message}",
                                errorCause.exception
                            )
                            AnalyticsRepository.getInstance().track("refresh failure sign out")
                            // DISCONNECTED is set before signOut is called, so the connection
                            // state changes first.
                            ConnectionStatusManager.instance.setConnectionState(ConnectionState.DISCONNECTED)
                            repository.signOut()
                        }
                    }
                    is RefreshFailureCause.NetworkError -> {
                        // Network error: show reconnecting, don't sign out
                        val networkCause = status.cause as RefreshFailureCause.NetworkError
                        Log.d("SupabaseRealtimeRepository", "RefreshFailure: NetworkError - ${networkCause.exception.message}")
                        SentryCrashReporter.report(networkCause.exception)
                        ConnectionStatusManager.instance.setConnectionState(ConnectionState.RECONNECTING)
                    }
                    else -> {
                        // Any other cause: force sign out
                        Log.w("SupabaseRealtimeRepository", "RefreshFailure: Non-retryable cause (${status.cause?.javaClass?.simpleName}), forcing sign out")
                        // This branch catches every cause other than InternalServerError and
                        // NetworkError, including a null cause, which is why the log line uses
                        // safe calls.
                        AnalyticsRepository.getInstance().track("refresh failure sign out")
                        ConnectionStatusManager.instance.setConnectionState(ConnectionState.DISCONNECTED)
                        repository.signOut()
                    }
                }
                // Every refresh failure is published, after the connection state is set and after
                // any signOut call returns.
                repository._processedAuthStatus.value = status
            }
        }
    }
}

/** Gateway and availability errors are temporary, so the session is kept; other server errors sign out. */
internal fun isRetryable(exception: RestException): Boolean = exception.statusCode in setOf(502, 503, 504)
