/*
 * Provides a collector whose emit accepts each Unit and discards it, doing nothing.
 */
package midanix.ridemeter.screens.editcustomfare

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal object EditCustomFareCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {}
}
