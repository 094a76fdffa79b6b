/*
 * Exposes a StartRideViewModel as a no-argument function value. Invoking it triggers the model's
 * onStartRideButtonClicked.
 */
package midanix.ridemeter.screens.startride

import kotlin.jvm.internal.FunctionReferenceImpl

private class StartRideButtonClickedReference(handler: Any) :
    FunctionReferenceImpl(0, handler, StartRideViewModel::class.java, "onStartRideButtonClicked", "onStartRideButtonClicked()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as StartRideViewModel).onStartRideButtonClicked()
    }
}
