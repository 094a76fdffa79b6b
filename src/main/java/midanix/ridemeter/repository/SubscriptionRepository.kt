/*
 * Tracks the app's subscription entitlements, read from RevenueCat, and publishes them as
 * StateFlows that are merged with the user's override preferences from DataStoreRepository. A
 * fetch gets CustomerInfo from Purchases.sharedInstance. updateEntitlementsFromCustomerInfo then
 * writes three private MutableStateFlows, and every derived flow recomputes through combine and
 * stateIn. After each update, a coroutine on coroutineScope clears any stored override that now
 * agrees with a subscription state that really changed. Until the first successful fetch, every
 * entitlement reads false.
 */
package midanix.ridemeter.repository

import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The default MainScope lives as long as the repository. Each stateIn uses SharingStarted.Eagerly,
 * so the derived flows begin collecting as soon as the object is built.
 */
class SubscriptionRepository(
    private val dataStoreRepository: DataStoreRepository,
    private val coroutineScope: CoroutineScope = MainScope()
) {
    // Entitlements
    private val _hasProAccess = MutableStateFlow(false)
    /**
     * Only Pro access is exposed as a raw flow. Fleet and Ad Free are read outside the class only
     * through the derived flows below.
     */
    val hasProAccess: StateFlow<Boolean> = _hasProAccess.asStateFlow()

    private val _hasFleetAccess = MutableStateFlow(false)
    private val hasFleetAccess: StateFlow<Boolean> = _hasFleetAccess.asStateFlow()

    private val _hasAdFreeAccess = MutableStateFlow(false)
    private val hasAdFreeAccess: StateFlow<Boolean> = _hasAdFreeAccess.asStateFlow()

    /**
     * The overrides in these preferences are nullable. A null override means the entitlement alone
     * decides the result.
     */
    private val userPreferencesFlow = dataStoreRepository.userPreferencesFlow

    // Combined flow that respects MeterPro override
    @get:JvmName("meterProEnabledFlow")
    val isMeterProEnabled: StateFlow<Boolean> = combine(
        hasProAccess,
        hasFleetAccess,
        userPreferencesFlow
    ) { hasPro, hasFleet, preferences ->
        preferences.meterProOverride ?: (hasPro || hasFleet)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)
    fun isMeterProEnabled() = isMeterProEnabled

    /**
     * This mirrors hasAdFreeAccess with no override applied, so Ad Free can't be forced on or off
     * by preferences.
     */
    val isAdFreeEnabled: StateFlow<Boolean> =
        hasAdFreeAccess.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /**
     * Ads are disabled when MeterPro is enabled or Ad Free is held. For example, a MeterPro
     * override of false with an active Ad Free entitlement still yields true.
     */
    val shouldDisableAdsFlow: StateFlow<Boolean> = combine(
        isMeterProEnabled,
        isAdFreeEnabled
    ) { meterPro, adFree ->
        meterPro || adFree
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    // Combined flow that respects MeterFleet override
    @get:JvmName("premiumFleetEnabledFlow")
    val isPremiumFleetEnabled: StateFlow<Boolean> = combine(
        hasFleetAccess,
        userPreferencesFlow
    ) { hasFleet, preferences ->
        preferences.meterFleetOverride ?: hasFleet
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)
    /**
     * As above, the getter rename avoids a JVM signature clash with this function.
     */
    fun isPremiumFleetEnabled() = isPremiumFleetEnabled

    /**
     * Check entitlements from RevenueCat
     */
    fun checkEntitlements() {
        // This is fire-and-forget: results reach callers only through the flows. The log lines run
        // after the update, so they show the new values.
        fetchCustomerInfo(
            onSuccess = { customerInfo ->
                updateEntitlementsFromCustomerInfo(customerInfo)
                Log.d("SubscriptionRepository", "Entitlements checked")
                Log.d("SubscriptionRepository", "Pro: ${hasProAccess.value}")
                Log.d("SubscriptionRepository", "Fleet: ${hasFleetAccess.value}")
                Log.d("SubscriptionRepository", "Ad Free: ${hasAdFreeAccess.value}")
            },
            onError = { error ->
                SentryLogcatAdapter.e("SubscriptionRepository", "Error checking entitlements: $error")
            }
        )
    }

    /**
     * Refresh entitlements from RevenueCat
     * Returns true if refresh was successful
     */
    suspend fun refreshEntitlements(): Boolean = suspendCoroutine { continuation ->
        fetchCustomerInfo(
            onSuccess = { customerInfo ->
                updateEntitlementsFromCustomerInfo(customerInfo)
                continuation.resume(true)
            },
            onError = { error ->
                SentryLogcatAdapter.e("SubscriptionRepository", "Error refreshing entitlements: $error")
                continuation.resume(false)
            }
        )
    }

    /**
     * Common method to fetch customer info from RevenueCat
     */
    private fun fetchCustomerInfo(
        onSuccess: (CustomerInfo) -> Unit,
        onError: (PurchasesError) -> Unit
    ) {
        // Both refresh paths rely on exactly one of these callbacks reaching the supplied lambda.
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                onSuccess(customerInfo)
            }

            override fun onError(error: PurchasesError) {
                onError(error)
            }
        })
    }

    /**
     * Update entitlement state from CustomerInfo
     */
    private fun updateEntitlementsFromCustomerInfo(customerInfo: CustomerInfo) {
        // A missing key gives null, and comparing null with true gives false, so an absent
        // entitlement counts as no access.
        val hasProAccess = customerInfo.entitlements["Pro"]?.isActive == true
        val hasFleetAccess = customerInfo.entitlements["Fleet"]?.isActive == true
        val hasAdFreeAccess = customerInfo.entitlements["Ad Free"]?.isActive == true

        // Store previous values to detect changes
        val oldProState = _hasProAccess.value
        // Ad Free's old value isn't kept because it has no override to clear.
        val oldFleetState = _hasFleetAccess.value

        // Update new state
        _hasProAccess.value = hasProAccess
        // State is written before overrides are checked, so the flows already reflect the new
        // entitlements when clearing runs.
        _hasFleetAccess.value = hasFleetAccess
        _hasAdFreeAccess.value = hasAdFreeAccess

        // Now that we have updated state, clear appropriate overrides
        clearMatchingOverrides(oldProState, hasProAccess, oldFleetState, hasFleetAccess)
    }

    /**
     * Clear any override values that now match the current entitlements
     * after confirming state has truly changed
     */
    private fun clearMatchingOverrides(
        oldProState: Boolean,
        newProState: Boolean,
        oldFleetState: Boolean,
        newFleetState: Boolean
    ) {
        // This runs asynchronously. It reads a single preferences snapshot with first(), so it may
        // finish after the caller has returned.
        coroutineScope.launch {
            try {
                val preferences = dataStoreRepository.userPreferencesFlow.first()

                // Clear MeterPro override if it matches combined Pro+Fleet access
                // AND the subscription state has actually changed
                preferences.meterProOverride?.let { currentOverride ->
                    val expectedValue = newProState || newFleetState
                    // Example: old Pro and Fleet are both false, new Pro is true, and the override
                    // is true. The expected value is true and the state changed, so the override
                    // is cleared. If a repeated refresh returns the same states, a matching
                    // override is kept.
                    if (currentOverride == expectedValue && !(oldProState == newProState && oldFleetState == newFleetState)) {
                        dataStoreRepository.setMeterProOverride(null)
                        Log.d(
                            "SubscriptionRepository",
                            "Cleared MeterPro override as subscription state now matches"
                        )
                    }
                }

                // Clear MeterFleet override if it exactly matches Fleet access
                // AND Fleet state has actually changed
                preferences.meterFleetOverride?.let { currentOverride ->
                    if (currentOverride == newFleetState && oldFleetState != newFleetState) {
                        // Only a flip in Fleet state clears this override. Pro changes never
                        // affect it.
                        dataStoreRepository.setMeterFleetOverride(null)
                        Log.d(
                            "SubscriptionRepository",
                            "Cleared MeterFleet override as subscription state now matches"
                        )
                    }
                }
            } catch (e: Exception) {
                // Failures while reading or writing preferences are logged and swallowed, and the
                // override stays as it was.
                SentryLogcatAdapter.e("SubscriptionRepository", "Error clearing matching overrides", e)
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: SubscriptionRepository? = null
        val instance: SubscriptionRepository
            /**
             * The property getter would compile to getInstance(), clashing with the function
             * below, so it is renamed to instance().
             */
            @JvmName("instance") get() = getInstance()

        fun getInstance(): SubscriptionRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SubscriptionRepository(
                    DataStoreRepository.getInstance()
                ).also { INSTANCE = it }
            }
        }
    }
}
