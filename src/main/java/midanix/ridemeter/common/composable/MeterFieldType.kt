package midanix.ridemeter.common.composable

/**
 * Type of input field.
 */
enum class MeterFieldType {
    /** Generic text field */
    TEXT,

    /** Currency field */
    CURRENCY,

    /** Percentage field */
    PERCENTAGE,
}
