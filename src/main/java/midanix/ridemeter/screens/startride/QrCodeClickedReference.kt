/*
 * Turns a StartRideViewModel into a no-argument callable whose invocation runs its onQRCodeClicked
 * handler.
 */
package midanix.ridemeter.screens.startride

import kotlin.jvm.internal.FunctionReferenceImpl

private class QrCodeClickedReference(handler: Any) :
    FunctionReferenceImpl(0, handler, StartRideViewModel::class.java, "onQRCodeClicked", "onQRCodeClicked()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as StartRideViewModel).onQRCodeClicked()
    }
}
