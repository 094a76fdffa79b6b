/*
 * Invoking this bound no-argument function calls onDismissDialog on its receiver, which must be a
 * TripOptionsViewModel or the cast throws.
 */
package midanix.ridemeter.screens.tripoptions

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MarkAsPaidCashDismissRef3(receiver: Any) : FunctionReferenceImpl(0, receiver, TripOptionsViewModel::class.java, "onDismissDialog", "onDismissDialog()V", 0), Function0<Any?> {
  override fun invoke() {
    (this.receiver as TripOptionsViewModel).onDismissDialog()
  }
}
