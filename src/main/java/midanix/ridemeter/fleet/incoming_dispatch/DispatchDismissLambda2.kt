/*
 * Behaves exactly like DispatchDismissLambda1: each call forwards to onDismissClicked on the held
 * view model.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import midanix.ridemeter.dispatch.IncomingDispatchViewModel

internal class DispatchDismissLambda2(
    private val viewModel: IncomingDispatchViewModel,
) : () -> Unit {
    public override fun invoke(): Unit = viewModel.onDismissClicked()
}
