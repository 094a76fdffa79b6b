/*
 * Packages a StartRideViewModel as a no-argument callable that, when invoked, runs its
 * onTripHistoryClicked handler.
 */
package midanix.ridemeter.screens.startride

import kotlin.jvm.internal.FunctionReferenceImpl

private class TripHistoryClickedReference(handler: Any) :
    FunctionReferenceImpl(0, handler, StartRideViewModel::class.java, "onTripHistoryClicked", "onTripHistoryClicked()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as StartRideViewModel).onTripHistoryClicked()
    }
}
