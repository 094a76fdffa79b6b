/*
 * Three label sizes that a ButtonState can request; MEDIUM is its default.
 */
package midanix.ridemeter.screens.base.uistate.component.button

enum class ButtonTextSize {
    SMALL,
    MEDIUM,
    LARGE,
}
