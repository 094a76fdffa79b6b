/*
 * No-argument callback object forwarding each invocation to the view model's onRetry.
 */
package midanix.ridemeter.screens.base

import kotlin.jvm.functions.Function0

internal class OnRetryFirst(
    private val viewModel: BaseViewModel<*>
) : Function0<Unit> {
    override fun invoke() = viewModel.onRetry()
}
