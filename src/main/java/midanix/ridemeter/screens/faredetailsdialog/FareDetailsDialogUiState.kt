package midanix.ridemeter.screens.faredetailsdialog

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LineItemUiModel
import midanix.ridemeter.screens.base.uistate.StringWrapper

/** State of the fare details dialog: the fare's name as title and one line per rate. */
data class FareDetailsDialogUiState(
    override val isDialog: Boolean = true,
    override val dialogTitle: StringWrapper = StringWrapper.fromResource(R.string.fare_details),
    val fareDetails: List<LineItemUiModel> = emptyList(),
) : BaseUiState
