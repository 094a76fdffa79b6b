/*
 * Selects which theme colours an option item's icon and texts use.
 */
package midanix.ridemeter.screens.base.uistate.component.optionitem

enum class OptionItemColorScheme {
    DEFAULT,
    DESTRUCTIVE,
    POSITIVE
}
