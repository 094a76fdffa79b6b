/*
 * Renders one pager page by passing the model at that page index, along with the upgrade callback,
 * to SubscriptionOptionPage. The page must be a valid index into pageModels.
 */
package midanix.ridemeter.managesubscription

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import com.android.billingclient.api.ProductDetails

@Composable
internal fun PagerScope.PagerPageContent(
    page: Int,
    pageModels: List<SubscriptionPageModel>,
    onUpgradeToClicked: (ProductDetails, Int) -> Unit,
) {
    SubscriptionOptionPage(pageModels[page], onUpgradeToClicked)
}
