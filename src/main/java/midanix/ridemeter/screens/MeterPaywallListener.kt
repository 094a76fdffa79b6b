/*
 * Handles paywall events by asking the subscription repository to recheck entitlements. After a
 * restore, it also leaves the paywall through the navigation controller, but only when meter pro
 * access is on.
 */
package midanix.ridemeter.screens

import androidx.navigation.NavController

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener

import midanix.ridemeter.repository.SubscriptionRepository

class MeterPaywallListener(
    private val navController: NavController,
) : PaywallListener {
    
    /**
     * A completed purchase only rechecks entitlements and never navigates, unlike a restore.
     */
    override fun onPurchaseCompleted(
        customerInfo: CustomerInfo,
        storeTransaction: StoreTransaction,
    ) {
        // Refresh subscription status
        SubscriptionRepository.getInstance().checkEntitlements()
    }

    override fun onRestoreCompleted(customerInfo: CustomerInfo) {
        SubscriptionRepository.getInstance().checkEntitlements()
        // Leave the paywall once meter pro is enabled
        if (SubscriptionRepository.getInstance().isMeterProEnabled.value) {
            navController.popBackStack()
        }
    }
}
