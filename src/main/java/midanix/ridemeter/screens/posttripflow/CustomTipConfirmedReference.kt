/*
 * Wraps a receiver as a one-argument function that passes a Long tip amount on to
 * TipOptionsViewModel.onCustomTipConfirmed, and records that method's name and signature.
 */
package midanix.ridemeter.screens.posttripflow

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import midanix.ridemeter.screens.base.tipoptions.TipOptionsViewModel

private class CustomTipConfirmedReference(receiver: Any) :
        FunctionReferenceImpl(1, receiver, TipOptionsViewModel::class.java,
            "onCustomTipConfirmed",
            "onCustomTipConfirmed(J)V", 0), Function1<Long, Any?> {
    /**
     * The receiver must be a TipOptionsViewModel; any other object makes this cast throw
     * ClassCastException.
     */
    override fun invoke(tipAmountMinorUnits: Long) {
        (receiver as TipOptionsViewModel).onCustomTipConfirmed(tipAmountMinorUnits)
    }
}
