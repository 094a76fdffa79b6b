package midanix.ridemeter.managesubscription

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds one lazy-list item per value prop of the page model. Each item is drawn by
 * SubscriptionValuePropRow, in list order.
 */
internal fun LazyListScope.subscriptionValuePropList(pageModel: SubscriptionPageModel) {
    items(pageModel.valueProps.size) { index ->
        SubscriptionValuePropRow(pageModel.valueProps[index])
    }
}
