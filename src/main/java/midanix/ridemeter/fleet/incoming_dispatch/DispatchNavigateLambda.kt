/*
 * Callback that forwards each call to the held view model's onNavigateClicked.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import midanix.ridemeter.dispatch.IncomingDispatchViewModel

internal class DispatchNavigateLambda(
    private val viewModel: IncomingDispatchViewModel,
) : () -> Unit {
    public override fun invoke(): Unit = viewModel.onNavigateClicked()
}
