/*
 * Callback that forwards each call to the held view model's onDismissClicked.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import midanix.ridemeter.dispatch.IncomingDispatchViewModel

internal class DispatchDismissLambda1(
    private val viewModel: IncomingDispatchViewModel,
) : () -> Unit {
    public override fun invoke(): Unit = viewModel.onDismissClicked()
}
