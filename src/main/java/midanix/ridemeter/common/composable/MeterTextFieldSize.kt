package midanix.ridemeter.common.composable

/**
 * Size options for MeterTextField.
 */
enum class MeterTextFieldSize {
    /**
     * Standard size.
     */
    NORMAL,

    /**
     * Large size.
     */
    LARGE,
}
