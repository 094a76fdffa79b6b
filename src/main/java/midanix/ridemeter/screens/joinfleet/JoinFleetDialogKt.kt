package midanix.ridemeter.screens.joinfleet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.screens.base.BaseView

@Composable
fun JoinFleetDialog(
    onDismiss: () -> Unit = {},
    onJoinSuccess: () -> Unit = {},
    navController: NavController,
) {
    // The when below covers every subtype of the sealed JoinFleetViewEffectV2, so adding an effect
    // there forces a branch here.
    BaseView(
        viewModel = viewModel<JoinFleetViewModel>(
            factory = JoinFleetViewModel.Factory(),
        ),
        onDismiss = onDismiss,
        onViewEffect = remember(onJoinSuccess) {
            { viewEffect ->
                when (viewEffect) {
                    JoinFleetViewEffectV2.JoinFleetSuccess -> {
                        onJoinSuccess()
                    }
                }
            }
        },
        testTag = "join_fleet_dialog",
        content = ComposableSingletonsJoinFleetDialogKt.joinFleetContent,
        controller = navController,
    )
}
