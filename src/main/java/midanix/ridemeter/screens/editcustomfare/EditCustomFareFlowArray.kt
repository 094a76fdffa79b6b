/*
 * Creates a new null-filled array with one slot per held flow on each call.
 */
package midanix.ridemeter.screens.editcustomfare

import kotlinx.coroutines.flow.Flow

internal class EditCustomFareFlowArray(val flows: Array<Flow<*>>) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> {
        return arrayOfNulls(flows.size)
    }
}
