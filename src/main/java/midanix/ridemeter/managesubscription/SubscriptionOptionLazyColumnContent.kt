/*
 * Emits one selectable row per subscription offer into a lazy list, showing each offer's first
 * paid price with a localized period label. For yearly offers it adds a savings percentage against
 * the monthly price. The selected index is kept in a MutableState that the caller also holds. The
 * monthly price is written into a shared ref as rows compose, so a yearly row shows savings only
 * after a monthly row has composed before it.
 */
package midanix.ridemeter.managesubscription

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.android.billingclient.api.ProductDetails

import java.text.DecimalFormat

import kotlin.jvm.internal.Ref

import midanix.ridemeter.R
import midanix.ridemeter.common.util.Utils

@Suppress("FunctionName")
internal fun SubscriptionOptionLazyColumnContent(
    filteredSubscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>,
    selectedIndexMap: MutableState<Int>,
    monthlyPrice: Ref.ObjectRef<Long?>,
): LazyListScope.() -> Unit = {
    items(filteredSubscriptionOfferDetails.size) { index ->
        val pricingPhase = checkNotNull(
            filteredSubscriptionOfferDetails[index].pricingPhases.pricingPhaseList
                .firstOrNull {
                    // Skip free phases (such as a free trial) and take the first paid price.
                    it.priceAmountMicros > 0
                }
        )
        // The whole row is clickable, as well as the radio button, and both set the same selected
        // index.
        Row(
            modifier = Modifier
                .clickable(onClick = { selectedIndexMap.value = index })
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The monthly price in micros is stored as a side effect of composition, and if
            // several offers are monthly the last one composed wins.
            if (pricingPhase.billingPeriod == "P1M") {
                monthlyPrice.element = pricingPhase.priceAmountMicros
            }

            RadioButton(
                selected = index == selectedIndexMap.value,
                onClick = { selectedIndexMap.value = index },
            )
            Column {
                val localeBasedText = Utils.getMeaningOfDuration(pricingPhase.billingPeriod)
                Text(
                    text = "${pricingPhase.formattedPrice} ${stringResource(id = localeBasedText)}",
                    style = MaterialTheme.typography.bodyMedium,
                )

                if (pricingPhase.billingPeriod == "P1Y" && monthlyPrice.element != null) {
                    // Example: a monthly price of 5,000,000 micros and a yearly price of
                    // 48,000,000 micros give 1 - 4,000,000 / 5,000,000 = 0.2, which the "##%"
                    // pattern shows as "20%".
                    val savingPercentage = 1 - (pricingPhase.priceAmountMicros / 12.toDouble() / checkNotNull(monthlyPrice.element))
                    Text(
                        text = stringResource(
                            R.string.save_x_amount,
                            DecimalFormat("##%").format(savingPercentage),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
