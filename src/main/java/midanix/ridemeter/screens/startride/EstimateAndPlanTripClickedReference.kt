/*
 * Wraps a StartRideViewModel as a no-argument function value. Invoking it calls the model's
 * onEstimateAndPlanTripClicked and returns Unit.
 */
package midanix.ridemeter.screens.startride

import kotlin.jvm.internal.FunctionReferenceImpl

private class EstimateAndPlanTripClickedReference(handler: Any) :
    FunctionReferenceImpl(0, handler, StartRideViewModel::class.java, "onEstimateAndPlanTripClicked", "onEstimateAndPlanTripClicked()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as StartRideViewModel).onEstimateAndPlanTripClicked()
    }
}
