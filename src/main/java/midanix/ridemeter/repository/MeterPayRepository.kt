/*
 * Bridges the backend API to Stripe Terminal payments. As the SDK's connection token provider, it
 * fetches a token on a background coroutine and returns it through the callback. It also wraps the
 * calls that create and complete a tap-to-pay payment intent for a trip. Failures are logged
 * through Sentry's logcat adapter and turned into a callback failure, a null result or a false
 * flag. Exceptions thrown inside the two suspend payment calls are not caught here and reach the
 * caller. One shared instance is built lazily over ApiService.getInstance().
 */
package midanix.ridemeter.repository

import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService

class MeterPayRepository(private val apiService: ApiService) : ConnectionTokenProvider {

    /**
     * The callback is answered from the IO coroutine, not the calling thread. Every path,
     * including a thrown exception, ends in a call to onSuccess or onFailure.
     */
    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        GlobalScope.launch(Dispatchers.IO) { // Launch a coroutine to call the suspend function
            try {
                val response = apiService.createStripeTerminalConnectionToken()
                // A non-null body is enough to report success with its secret. A null body is
                // reported as a failure carrying the HTTP status code and message.
                if (response.body() != null) {
                    callback.onSuccess(response.body()!!.secret)
                } else {
                    val errorMsg = "Failed to fetch connection token: ${response.code()} ${response.message()}"
                    SentryLogcatAdapter.e("MeterPayRepo", errorMsg)
                    callback.onFailure(ConnectionTokenException(errorMsg))
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e("MeterPayRepo", "Failed to fetch connection token", e)
                callback.onFailure(ConnectionTokenException("Failed to fetch connection token", e))
            }
        }
    }

    suspend fun createPaymentIntentForTapToPay(amount: Long, currency: String, tripId: String): ApiService.StripeTerminalPaymentIntentResponse? {
        // The currency is lowercased before sending, so "USD" goes out as "usd". The amount passes
        // through unchanged.
        val request = ApiService.CreatePaymentIntentRequest(amount, currency.lowercase())
        val response = apiService.createStripeTerminalPaymentIntent(tripId, request)
        // Callers get null both for an error status and for a successful response with no body;
        // only the logged message tells these apart.
        return if (response.isSuccessful) {
            response.body() ?: run {
                SentryLogcatAdapter.e("MeterPayRepo", "Payment intent creation successful but body is null for tripId: $tripId")
                null
            }
        } else {
            SentryLogcatAdapter.e("MeterPayRepo", "Failed to create payment intent: ${response.code()} ${response.message()} for tripId: $tripId")
            null
        }
    }

    /**
     * Only a failed completion is logged, and the result is the response's success flag.
     */
    suspend fun completeTerminalPayment(tripId: String): Boolean {
        val response = apiService.completeStripeTerminalPayment(tripId)
        if (!response.isSuccessful) {
            SentryLogcatAdapter.e("MeterPayRepo", "Failed to complete terminal payment: ${response.code()} ${response.message()} for tripId: $tripId")
        }
        return response.isSuccessful
    }

    companion object {
        @Volatile
        private var INSTANCE: MeterPayRepository? = null

        /**
         * The volatile read skips the lock once the instance is set. The second null check inside
         * synchronized stops two racing threads from each building an instance.
         */
        fun getInstance(): MeterPayRepository {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: MeterPayRepository(ApiService.getInstance())
                INSTANCE = instance
                instance
            }
        }

        /**
         * Builds the shared instance up front instead of on first use.
         */
        fun initialize() {
            getInstance()
        }
    }
}
