/*
 * Wraps a StartRideViewModel as a one-argument function value, so calling it with a Context runs
 * that model's onCreateCustomFareClicked.
 */
package midanix.ridemeter.screens.startride

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class CreateCustomFareClickedReference(handler: Any) :
    FunctionReferenceImpl(1, handler, StartRideViewModel::class.java, "onCreateCustomFareClicked", "onCreateCustomFareClicked(Landroid/content/Context;)V", 0),
    Function1<Context, Any?> {
    override fun invoke(context: Context) {
        (this.receiver as StartRideViewModel).onCreateCustomFareClicked(context)
    }
}
