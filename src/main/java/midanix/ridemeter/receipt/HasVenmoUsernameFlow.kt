/*
 * Maps a flow of nullable profiles to booleans telling whether each has a Venmo username, via
 * HasVenmoUsernameCollector.
 */
package midanix.ridemeter.receipt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Profile

class HasVenmoUsernameFlow(private val upstream: Flow<Profile?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>){
        upstream.collect(HasVenmoUsernameCollector(collector))
    }
}
