/*
 * Lets a lazy grid render quick fees as QuickFeeCards, passing each tap or long press to the
 * caller together with the fee it belongs to.
 */
package midanix.ridemeter.screens.addfees

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items

/**
 * Adds one card per quick fee to the grid.
 */
internal fun LazyGridScope.quickFeesGridItems(
    quickFees: List<QuickFee>,
    onQuickFeeTapped: (QuickFee) -> Unit,
    onQuickFeeLongPressed: (QuickFee) -> Unit,
) {
    // No key is given, so each card is identified by its position in the list.
    items(quickFees) { quickFee ->
        QuickFeeCard(
            fee = quickFee,
            onClick = { onQuickFeeTapped(quickFee) },
            onLongClick = { onQuickFeeLongPressed(quickFee) },
        )
    }
}
