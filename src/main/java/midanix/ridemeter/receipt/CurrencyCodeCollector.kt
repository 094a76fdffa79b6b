package midanix.ridemeter.receipt

import java.util.Currency
import kotlinx.coroutines.flow.FlowCollector

class CurrencyCodeCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null currency emits the app's default code, USD.
        collector.emit((value as Currency?)?.currencyCode ?: "USD")
    }
}
