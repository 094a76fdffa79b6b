package midanix.ridemeter.custom_fare

import android.app.Application
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.common.util.Utils

/**
 * Formats each emitted amount as currency and passes it downstream.
 */
class CurrencyFormatCollector1<T>(private val downstream: FlowCollector<String>,
        private val application: Application) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException unless each value is a Number; Double or Long amounts lose
        // precision as Float.
        val value = (value as Number).toFloat()
        downstream.emit(Utils.formatCurrency(value, application))
    }
}
