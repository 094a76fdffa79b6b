/*
 * Maps upstream nullable Currency values to code strings by collecting upstream through a
 * CurrencyCodeCollector wrapping the downstream collector.
 */
package midanix.ridemeter.receipt

import java.util.Currency
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrencyCodeFlow(private val upstream: Flow<Currency?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CurrencyCodeCollector(collector))
    }
}
