/*
 * Runs the carried validator on the recovered data and returns its result unchanged.
 */
package com.sdk.cda

internal object RecoveredDataValidation : (SignedData) -> Any {

    override fun invoke(b: SignedData): Any =
        b.validator.validate(b.recoveredData)
}
