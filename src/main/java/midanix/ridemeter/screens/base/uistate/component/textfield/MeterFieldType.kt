package midanix.ridemeter.screens.base.uistate.component.textfield

/**
 * Defines the type of text field for a [MeterTextFieldState].
 */
enum class MeterFieldType {
    /**
     * A standard text field for general text input.
     */
    TEXT,
    /**
     * A field for currency input.
     */
    CURRENCY,
    
    /**
     * A field for percentage input.
     */
    PERCENTAGE,
    
    /**
     * A field for phone number input.
     */
    PHONE_NUMBER,
    /**
     * A field for email address input.
     */
    EMAIL_ADDRESS,

    /**
     * A field for one-time verification code input.
     */
    VERIFICATION_CODE,
}
