/*
 * Maps terminal-supplied EMV tags to values taken from one TransactionData. A single when compares
 * the requested tag string against Dashboard tag constants and wraps the matching transaction
 * field in a Tlv. Tags with no branch fall through to null.
 */
package com.melnonex.emv

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.melnonex.encoding.formatDate
import com.melnonex.encoding.toBcd

// Builds the TLV for a terminal-supplied tag from the transaction, or null for tags it does not provide.
fun tlvForTag(
    data: TransactionData,
    tagString: String
): Tlv? =
    when (tagString) {
        // Both currency tags share one value, the currency's numeric code passed through toBcd(2),
        // and this branch keeps whichever tag string was requested.
        Dashboard.AMOUNT_REFERENCE_CURRENCY.Billing(),
        Dashboard.TRANSACTION_CURRENCY_CODE.Billing() -> Tlv(
            tagString,
            data.currency.numericCode.toBcd(2)
        )
        // The binary and numeric cashback tags both carry emvCashbackAuthorized as it stands.
        Dashboard.AMOUNT_OTHER_BINARY.Billing() -> Tlv(
            Dashboard.AMOUNT_OTHER_BINARY.Billing(),
            data.emvCashbackAuthorized
        )
        Dashboard.AMOUNT_OTHER_NUMERIC.Billing() -> Tlv(
            Dashboard.AMOUNT_OTHER_NUMERIC.Billing(),
            data.emvCashbackAuthorized
        )
        // The authorised-amount tags likewise both carry emvAmountAuthorized.
        Dashboard.AMOUNT_AUTHORISED_BINARY.Billing() -> Tlv(
            Dashboard.AMOUNT_AUTHORISED_BINARY.Billing(),
            data.emvAmountAuthorized
        )
        Dashboard.AMOUNT_AUTHORISED_NUMERIC.Billing() -> Tlv(
            Dashboard.AMOUNT_AUTHORISED_NUMERIC.Billing(),
            data.emvAmountAuthorized
        )
        Dashboard.TRANSACTION_TYPE.Billing() -> Tlv(
            Dashboard.TRANSACTION_TYPE.Billing(),
            data.type.emvValue
        )
        // The date is passed through formatDate before it goes into the Tlv.
        Dashboard.TRANSACTION_DATE.Billing() -> Tlv(
            Dashboard.TRANSACTION_DATE.Billing(),
            data.transactionDate.formatDate()
        )
        else -> null
    }
