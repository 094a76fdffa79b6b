/*
 * No-argument callback object forwarding each invocation to the view model's onRefresh.
 */
package midanix.ridemeter.screens.base

import kotlin.jvm.functions.Function0

internal class OnRefreshAction(
    private val viewModel: BaseViewModel<*>
) : Function0<Unit> {
    override fun invoke() = viewModel.onRefresh()
}
