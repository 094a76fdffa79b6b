package midanix.ridemeter.screens.base.uistate.component.textbutton

/**
 * Enum for predefined text button color schemes.
 *
 * @property DEFAULT Default text button styling
 * @property DESTRUCTIVE Destructive action styling
 * @property CUSTOM Custom colors
 */
enum class TextButtonColorScheme {
    DEFAULT,
    DESTRUCTIVE,
    CUSTOM
}
