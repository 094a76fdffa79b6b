/*
 * Turns a flow of nullable interstitial ads into show-or-skip booleans, handing the view model to
 * each ShouldShowAdCollector for its hasSeenAd check.
 */
package midanix.ridemeter.receipt

import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShouldShowAdFlow(private val upstream: Flow<InterstitialAd?>, private val model: SendReceiptViewModel) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShouldShowAdCollector(collector, model))
    }
}
