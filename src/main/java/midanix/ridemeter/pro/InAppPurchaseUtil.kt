/*
 * Holds the premium feature flags (meter pro, ad free, fleet) as state flows that merge a locally
 * stored flag with a list of subscription names pushed from the server. The local setters write
 * the flag to shared preferences. When asked, they also send a changed value to the profile
 * backend on an IO coroutine and record any failure to Crashlytics. A single instance is created
 * by initialize, which seeds the local flags from preferences.
 */
package midanix.ridemeter.pro

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.ProductDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.utils.SharedPreferencesUtils

class InAppPurchaseUtil private constructor(val application: Application) {

    /**
     * Empty until setSubscriptionsFromServer runs. Names are matched as exact strings through
     * List.contains.
     */
    private val _subscriptionsFromServer = MutableStateFlow(listOf<String>())
    private val subscriptionsFromServer = _subscriptionsFromServer.asStateFlow()
    private val supabaseRepository = SupabaseRealtimeRepository.getInstance()

    private val _isMeterProEnabled = MutableStateFlow(false)

    // Enabled either locally or through a subscription reported by the server
    val isMeterProEnabled: StateFlow<Boolean> = _isMeterProEnabled.combine(subscriptionsFromServer) { isEnabled, server ->
        isEnabled || server.contains("meter_pro")
    }.stateIn(MainScope(), SharingStarted.Eagerly, false)

    private val _isAdFreeEnabled = MutableStateFlow(false)

    /**
     * Local false and server ["ad_free"] gives true. Eager sharing in MainScope starts collecting
     * at construction, with false as the initial value.
     */
    val isAdFreeEnabled: StateFlow<Boolean> = _isAdFreeEnabled.combine(subscriptionsFromServer) { isEnabled, serverEnabled ->

        isEnabled || serverEnabled.contains("ad_free")

    }.stateIn(MainScope(), SharingStarted.Eagerly, false)


    /**
     * Fleet has no local flag and follows only the server list.
     */
    val isPremiumFleetEnabled: StateFlow<Boolean> = subscriptionsFromServer.map { serverEnabled ->
        serverEnabled.contains("fleet")
    }.stateIn(MainScope(), SharingStarted.Eagerly, false)


    /**
     * The local value and preferences always update. The remote write needs shouldUpdate, a loaded
     * profile user whose stored flag differs, and a logged-in session. initialize passes the
     * default false, so seeding never writes remotely.
     */
    fun setAdFreeEnabled(context: Context, isEnabled: Boolean, shouldUpdate: Boolean = false) {
        _isAdFreeEnabled.value = isEnabled
        SharedPreferencesUtils.setAdFreeEnabled(context, isEnabled)
        val subscriptionStats = ProfileRepository.getInstance(application).user.value
        if (shouldUpdate && subscriptionStats != null && subscriptionStats.is_ad_free_enabled != isEnabled && supabaseRepository.isLoggedIn()) {
            // Each call opens a fresh scope that nothing cancels. Errors are caught and recorded
            // rather than rethrown.
            CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
                try {
                    ProfileRepository.getInstance(application).updateSubscriptionStatus(isAdFreeEnabled = isEnabled)
                } catch (t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            }
        }
    }

    /**
     * Replaces the whole list, so an empty list drops every server-granted feature.
     */
    fun setSubscriptionsFromServer(subscriptions: List<String>) {
        _subscriptionsFromServer.value = subscriptions
    }

    /**
     * Same gating as setAdFreeEnabled, applied to the meter pro flag.
     */
    fun setIsMeterProEnabled(context: Context, isEnabled: Boolean, shouldUpdate: Boolean = false) {
        _isMeterProEnabled.value = isEnabled
        SharedPreferencesUtils.setMeterProEnabled(context, isEnabled)
        val subscriptionStats = ProfileRepository.getInstance(application).user.value
        if (shouldUpdate && subscriptionStats != null && subscriptionStats.is_meter_pro_enabled != isEnabled && supabaseRepository.isLoggedIn()) {
            CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
                try {
                    ProfileRepository.getInstance(application).updateSubscriptionStatus(isMeterProEnabled = isEnabled)
                } catch (t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            }
        }
    }

    /**
     * Starts with no value, and nothing in this class posts to it.
     */
    val productWithProductDetails = MutableLiveData<Map<String, ProductDetails>>()

    companion object {
        // Stays null until initialize runs.
        private var inAppPurchaseUtil: InAppPurchaseUtil? = null

        fun initialize(application: Application) {
            // Calling initialize again swaps in a new instance. Observers of the old instance's
            // flows stop seeing updates.
            inAppPurchaseUtil = InAppPurchaseUtil(application)
            val isAdFreeEnabled = SharedPreferencesUtils.isAdFreeEnabled(application)
            getInstance().setAdFreeEnabled(application, isAdFreeEnabled)
            val isMeterProEnabled = SharedPreferencesUtils.isMeterProEnabled(application)
            getInstance().setIsMeterProEnabled(application, isMeterProEnabled)
        }

        // checkNotNull throws IllegalStateException if initialize has not run yet.
        fun getInstance(): InAppPurchaseUtil = checkNotNull(inAppPurchaseUtil)
        // JvmName lets Java callers use instance() as a plain static-style getter.
        val instance: InAppPurchaseUtil @JvmName("instance") get() = getInstance()
    }
}
