/*
 * Maps each incoming join-code string to whether it matches joinCodePattern and emits that Boolean
 * downstream.
 */
package midanix.ridemeter.fleet

import kotlinx.coroutines.flow.FlowCollector

class JoinCodeValidationCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(CreateFleetViewModel.joinCodePattern.matches(value))
    }
}
