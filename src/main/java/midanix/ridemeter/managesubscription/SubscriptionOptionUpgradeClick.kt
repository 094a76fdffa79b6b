/*
 * Wraps the upgrade callback in a click handler that passes the product and the selected offer
 * index as read at click time.
 */
package midanix.ridemeter.managesubscription

import androidx.compose.runtime.MutableState

import com.android.billingclient.api.ProductDetails

@Suppress("FunctionName")
internal fun SubscriptionOptionUpgradeClick(
    onUpgradeToClicked: (ProductDetails, Int) -> Unit,
    productDetail: ProductDetails,
    selectedIndexMap: MutableState<Int>,
): () -> Unit = {
    onUpgradeToClicked(productDetail, selectedIndexMap.value)
}
