/*
 * A cold Flow that, on each collect, passes the source strings through JoinCodeValidationCollector
 * to yield validity Booleans.
 */
package midanix.ridemeter.fleet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JoinCodeValidationFlow(private val source: Flow<String>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(JoinCodeValidationCollector(collector))
}
