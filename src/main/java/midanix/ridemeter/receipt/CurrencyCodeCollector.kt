package midanix.ridemeter.receipt

import java.util.Currency
import kotlinx.coroutines.flow.FlowCollector

class CurrencyCodeCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a non-null Currency, or the cast throws.
        collector.emit((value as Currency).currencyCode)
    }
}
