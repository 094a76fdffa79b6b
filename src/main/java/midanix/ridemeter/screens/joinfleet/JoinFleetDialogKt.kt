/*
 * Shows the join-fleet dialog through BaseView, which gets a JoinFleetViewModel built by its
 * Factory and the shared content lambda. Navigating back calls onDismiss, and a JoinFleetSuccess
 * view effect calls onJoinSuccess.
 */
package midanix.ridemeter.screens.joinfleet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect

@Composable
fun JoinFleetDialog(
    onDismiss: () -> Unit = {},
    onJoinSuccess: () -> Unit = {},
    navController: NavController,
) {
    // The effect handler is remembered against onJoinSuccess, so it is rebuilt only when that
    // callback changes.
    BaseView(
        viewModel = viewModel<JoinFleetViewModel>(
            factory = JoinFleetViewModel.Factory(),
        ),
        onNavigateBack = onDismiss,
        onViewEffect = remember(onJoinSuccess) {
            { viewEffect: BaseViewEffect ->
                when (viewEffect) {
                    // Only JoinFleetSuccess is matched; any other BaseViewEffect is ignored.
                    JoinFleetViewEffectV2.JoinFleetSuccess -> {
                        onJoinSuccess()
                    }
                }
            }
        },
        testTag = "join_fleet_dialog",
        successContent = ComposableSingletonsJoinFleetDialogKt.joinFleetContent,
        navController = navController,
    )
}
