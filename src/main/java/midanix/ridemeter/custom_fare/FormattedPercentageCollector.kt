/*
 * Adapts a Float flow collector into a String one. Each value is formatted with
 * Utils.formatPercentage and passed on at once, in order.
 */
package midanix.ridemeter.custom_fare

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.common.util.Utils

class FormattedPercentageCollector (private val collector: FlowCollector<String>) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        val formattedPercentage = Utils.formatPercentage(value)
        collector.emit(formattedPercentage)
    }
}
