/*
 * Wraps the support screen's list builder as an object. It holds the navigation controller, login
 * state, view model, dialog flags and rate settings. On each invoke it hands them, together with
 * the receiving LazyListScope, to supportScreenContent.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * SupportScreen 列表内容的 Lambda (LazyListScope.() -> Unit)。
 *
 * 继承 Function1，捕获 8 个值，调用时连同 LazyListScope 一起交给 supportScreenContent。
 */
class SupportScreenLazyListLambda(
    private val navHostController: NavHostController,
    private val isLoggedIn: State<Boolean>,
    private val model: SupportViewModel,
    private val showDialog: MutableState<Boolean>,
    private val showWaitTimeFeeDialog: MutableState<Boolean>,
    private val currentCurrency: String?,
    private val waitTimeRate: Double,
    private val showDeveloperOptions: Boolean
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The MutableState flags are passed on as the same objects, so dialogs toggled inside the
        // list write back to state the caller owns.
        supportScreenContent(
            navHostController,
            isLoggedIn,
            model,
            showDialog,
            showWaitTimeFeeDialog,
            currentCurrency,
            waitTimeRate,
            showDeveloperOptions,
            scope
        )
    }
}
