/*
 * Wraps a receiver as a no-argument function that calls
 * TipOptionsViewModel.onCustomTipDialogDismissed, and records that method's name and signature.
 */
package midanix.ridemeter.screens.posttripflow

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import midanix.ridemeter.screens.base.tipoptions.TipOptionsViewModel

private class CustomTipDialogDismissedReference(receiver: Any) :
        FunctionReferenceImpl(0, receiver, TipOptionsViewModel::class.java,
            "onCustomTipDialogDismissed",
            "onCustomTipDialogDismissed()V", 0), Function0<Any?> {
    /**
     * The receiver must be a TipOptionsViewModel, or this cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as TipOptionsViewModel).onCustomTipDialogDismissed()
    }
}
