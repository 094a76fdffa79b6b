/*
 * Holds what one subscription page displays; productDetail is null when no billing product is
 * attached.
 */
package midanix.ridemeter.managesubscription

import androidx.compose.ui.graphics.vector.ImageVector
import com.android.billingclient.api.ProductDetails

data class SubscriptionPageModel(
  val title: String,
  val icon: ImageVector,
  val isCurrentPlan: Boolean,
  val valueProps: List<SubscriptionValueProp>,
  val productDetail: ProductDetails?,
)
