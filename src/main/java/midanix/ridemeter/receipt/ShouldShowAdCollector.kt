/*
 * Decides for each emitted interstitial ad whether to show it: true only with a loaded ad,
 * hasSeenAd false, and both purchase flags off.
 */
package midanix.ridemeter.receipt

import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.pro.InAppPurchaseUtil

class ShouldShowAdCollector<T>(private val collector: FlowCollector<Boolean>, private val model: SendReceiptViewModel) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The purchase flags are read once per emission, so a change to them takes effect only on
        // the next upstream value.
        val interstitialAd = value as InterstitialAd?
        collector.emit(
            interstitialAd != null && !model.hasSeenAd &&
                    !InAppPurchaseUtil.getInstance().isAdFreeEnabled.value &&
                    !InAppPurchaseUtil.getInstance().isMeterProEnabled.value
        )
    }
}
