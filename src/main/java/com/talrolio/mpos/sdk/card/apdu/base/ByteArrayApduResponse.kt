/*
 * Holds a raw byte-array APDU response and an optional error, both reassignable, and answers both
 * status queries by passing itself to ApduResponse.Checks.
 */
package com.talrolio.mpos.sdk.card.apdu.base

import com.talrolio.mpos.sdk.card.apdu.error.ApduError

class ByteArrayApduResponse(
        override var content: ByteArray, override var error: ApduError? = null
) : ApduResponse<ByteArray, ApduError> {
    override fun isSuccessful(): Boolean = ApduResponse.Checks.hasNoError(this)

    override fun isExecutionFailed(): Boolean = ApduResponse.Checks.hasMissingContent(this)
}
