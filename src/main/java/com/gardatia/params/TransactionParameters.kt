/*
 * Bundles the terminal qualifiers, amounts, identifiers, currency, label, type and raw bytes of
 * one transaction. toString goes through JsonUtil.toJson2. Because data is a ByteArray, the
 * generated equals and hashCode compare it by reference, so two instances holding equal bytes in
 * different arrays are not equal.
 */
package com.gardatia.params

import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers
import com.talrolio.mpos.sdk.transaction.TransactionType
import com.s.dp.AmountSet
import com.s.util.JsonUtil
import java.util.Currency

data class TransactionParameters(val qualifiers: TerminalTransactionQualifiers,
                 private val amountSet: AmountSet,
                 private val secondaryAmountSet: AmountSet,
                 private val terminalId: String,
                 private val currency: Currency,
                 private val label: String,
                 private val transactionType: TransactionType,
                 private val data: ByteArray,
                 val enabled: Boolean) {
    override fun toString(): String {
        return JsonUtil.toJson2(this)
    }
}
