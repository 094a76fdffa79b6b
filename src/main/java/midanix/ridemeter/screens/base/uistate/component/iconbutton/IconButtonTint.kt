/*
 * Selects which theme color IconButtonFromState uses to tint the icon.
 */
package midanix.ridemeter.screens.base.uistate.component.iconbutton

enum class IconButtonTint { POSITIVE, NEGATIVE, NEUTRAL }
