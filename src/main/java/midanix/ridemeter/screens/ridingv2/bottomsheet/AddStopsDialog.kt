/*
 * Holds the saved places to show when adding stops, plus the four callbacks that the dialog's
 * choices invoke.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

import midanix.ridemeter.models.PlaceHistoryItem

data class AddStopsDialog(
  val savedPlaces: List<PlaceHistoryItem>,
  val onDismiss: () -> Unit,
  val onSavedPlaceClicked: (PlaceHistoryItem) -> Unit,
  val onSearchNewPlaceClicked: () -> Unit,
  val onAddCurrentLocationClicked: () -> Unit
)
