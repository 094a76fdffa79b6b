/*
 * Combines several flows into one Unit flow: whenever any source emits, the latest values of all
 * of them go to transformEditCustomFare together with the view model.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package midanix.ridemeter.screens.editcustomfare

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

// combineInternal is @PublishedApi internal in kotlinx.coroutines
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class EditCustomFareCombinedFlow(private val flows: Array<Flow<*>>, private val viewModel: EditCustomFareViewModel) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // With the combine helper, nothing is produced until every source flow has emitted at
        // least once.
        return collector.combineInternal(
            flows, EditCustomFareFlowArray(flows),
            { transformEditCustomFare(it, viewModel) }
        )
    }
}
