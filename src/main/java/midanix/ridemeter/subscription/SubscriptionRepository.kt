/*
 * Links a billing purchase to the server account once per purchase token, keeping the last linked
 * token in the preference store. The first preferences value is read, compared with the purchase,
 * and only a successful API response updates the stored token. One shared instance is built lazily
 * by getInstance.
 */
package midanix.ridemeter.subscription

import android.app.Application
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.first
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.preferences.DataStoreRepository

class SubscriptionRepository(
    private val dataStoreRepository: DataStoreRepository,
    private val apiService: ApiService
) {

    suspend fun maybeLinkSubscription(purchase: Purchase) {
        val preferences = dataStoreRepository.userPreferencesFlow.first()
        // Same token already stored means it was linked before, so no request is sent.
        if (preferences.linkedSubscriptionToken == purchase.purchaseToken) {
            return
        }

        val response = apiService.linkSubscription(
            ApiService.LinkSubscriptionRequest(
                product_id = purchase.products.first(),
                purchase_token = purchase.purchaseToken,
                auto_renewing = purchase.isAutoRenewing
            )
        )
        // On failure nothing is stored, so a later call with this purchase tries again.
        if (!response.isSuccessful) {
            return
        }
        dataStoreRepository.setSubscriptionLinked(purchase.purchaseToken)
    }

    companion object {
        private var subscriptionRepository: SubscriptionRepository? = null
        fun getInstance(application: Application): SubscriptionRepository {
            if (subscriptionRepository == null) {
                subscriptionRepository = SubscriptionRepository(
                    dataStoreRepository = DataStoreRepository.getInstance(application),
                    apiService = ApiService.getInstance()
                )
            }
            return subscriptionRepository ?: throw IllegalStateException("Required value was null.")
        }
    }

}
