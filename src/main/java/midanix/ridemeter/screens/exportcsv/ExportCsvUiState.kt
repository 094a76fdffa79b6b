/*
 * Holds the immutable UI state for the CSV export screen. It has a primary loading state that
 * starts at LOADING, a share icon button with a neutral tint, and the CSV text, which is null
 * until it is set.
 */
package midanix.ridemeter.screens.exportcsv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonTint

/**
 * Every field has a default, so ExportCsvUiState() builds the starting state, and copy() changes
 * single fields while keeping the others.
 */
data class ExportCsvUiState(
  override val primaryLoadingState: LoadingState = LoadingState.LOADING,
  val exportButton: IconButtonState = IconButtonState(
    "export_trip_history_button",
    IconWrapper.fromVector(Icons.Filled.Share),
    StringWrapper.fromResource(R.string.share),
    false,
    IconButtonTint.NEUTRAL,
  ),
  val csvString: String? = null,
) : BaseUiState
