package midanix.ridemeter.screens.ridingv2.bottomsheet

import midanix.ridemeter.screens.base.uistate.component.stopslist.StopsListState

/**
 * Stops list dialog state.
 */
data class StopsDialog(
    val listState: StopsListState,
    val onClose: () -> Unit
)
