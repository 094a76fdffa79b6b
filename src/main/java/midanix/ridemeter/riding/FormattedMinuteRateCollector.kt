/*
 * Turns each incoming value, cast to Fare, into its minute rate formatted with the view model's
 * current currency and forwards that string to the wrapped collector.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Fare
import midanix.ridemeter.common.util.Utils

class FormattedMinuteRateCollector<T>(
    private val collector: FlowCollector<String>,
    private val model: RidingViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        return collector.emit(Utils.formatCurrency((value as Fare).minuteRate, model.currency))
    }
}
