package midanix.ridemeter.screens.base.uistate.component.textfield

/**
 * Defines the size variant for text fields.
 */
enum class MeterTextFieldSize {
    /**
     * Normal size.
     */
    NORMAL,
    
    /**
     * Large size.
     */
    LARGE
}
