/*
 * Carries the state of the new-user fleet screen: four button states, value-proposition list items
 * and two dialog visibility flags.
 */
package midanix.ridemeter.screens.fleetnewuserexperience

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState

/**
 * Both dialogs start hidden unless set; buttons and list items have no defaults, so every caller
 * must supply them.
 */
data class FleetNewUserExperienceUiState(
  val isWelcomeDialogVisible: Boolean = false,
  val isJoinFleetDialogVisible: Boolean = false,
  val createFleetButton: ButtonState,
  val joinFleetButton: ButtonState,
  val learnMoreButton: ButtonState,
  val chatWithUsButton: ButtonState,
  val valuePropositionListItems: List<ListItemState>,
) : BaseUiState
