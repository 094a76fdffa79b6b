/*
 * Assembles the parts of a transaction outcome from one TransactionSession: the UI request, groups
 * of EMV TLVs and the data storage update. Each build method returns a new list, builder or TLV,
 * which KernelOutcomeHandler concatenates in a fixed order before turning it into bytes. The
 * processing data, transaction data and reader configuration are captured at construction, while
 * buildStorageUpdateOutcome reads the session directly. Only buildCardDataTlvs writes back, by
 * caching the application cryptogram on the processing data.
 */
package com.lorlatec.outcome

import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.WriteDataStorageUpdate
import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import com.talrolio.mpos.sdk.transaction.outcome.external.WriteDataStorageUpdateOutcome
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData

internal class OutcomeDataBuilder(private val session: com.lorlatec.context.TransactionSession) {

    /**
     * Public so KernelOutcomeHandler can read outcome parameters and timing data through the same
     * reference.
     */
    val processingData: ProcessingData = session.processingData
    private val transactionData: TransactionData = session.transactionData
    private val readerConfiguration: ReaderConfiguration = session.config

    /**
     * Always returns three TLVs in this order. The form factor value is null when any link of the
     * select response chain is null. The cast is to a nullable type, so a null template passes,
     * while a template of another type throws ClassCastException.
     */
    fun buildStatusTlvs(): List<Tlv> {
        return listOf(
            Tlv(
                EmvTag.TRANSACTION_STATUS_INFORMATION.tag(),
                processingData.transactionStatusInformation()
            ),
            Tlv(
                EmvTag.TERMINAL_VERIFICATION_RESULTS.tag(),
                processingData.terminalVerificationResults()
            ),
            Tlv(
                EmvTag.FORM_FACTOR_IDENTIFIER.tag(),
                (processingData.selectResponse?.fileControlInformation?.proprietaryTemplate as com.sdk.emv.ProprietaryTemplateDataSelect?)
                    ?.fciIssuerData?.fciProprietaryTemplate?.content
            )
        )
    }

    internal fun buildUiRequest(messageIdentifier: UiRequest.MessageIdentifier): UiRequest {
        // The account balance is read through its property delegate.
        val tlv: com.s.dp.AmountSet? = processingData.balanceDelegate.getValue(
            processingData,
            ProcessingData.delegatedProperties[14]
        )
        // The value qualifier follows the balance: with no balance, both qualifier and value are
        // null. The status is always card read successfully, whatever the message, and the
        // currency is always the transaction's numeric code.
        return UiRequest(
            messageIdentifier = messageIdentifier,
            status = UiRequest.Status.CARD_READ_SUCCESSFULLY,
            valueQualifier = if (tlv == null) null else UiRequest.ValueQualifier.BALANCE,
            value = tlv,
            currencyCode = transactionData.currency.numericCode
        )
    }

    /**
     * Returns a builder rather than bytes so callers can add more TLVs after it. The entries are
     * added as capabilities, amount authorised, amount other, date, type, country code, then
     * terminal type.
     */
    internal fun buildTransactionTlvs(): com.lorlatec.tlv.TlvListBuilder {
        return com.lorlatec.tlv.TlvListBuilder()
            .add(
                Tlv(
                    EmvTag.TERMINAL_CAPABILITIES.tag(),
                    readerConfiguration.terminalConfiguration.capabilities
                )
            )
            .append(
                com.lorlatec.tlv.TlvListBuilder()
                    .add(
                        Tlv(
                            EmvTag.AMOUNT_AUTHORISED_NUMERIC.tag(),
                            transactionData.emvAmountAuthorized
                        )
                    )
                    .add(
                        Tlv(
                            EmvTag.AMOUNT_OTHER_NUMERIC.tag(),
                            transactionData.emvCashbackAuthorized
                        )
                    )
                    .add(
                        Tlv(
                            EmvTag.TRANSACTION_DATE.tag(),
                            com.lorlatec.util.EmvDateFormat.formatDate(transactionData.transactionDate)
                        )
                    )
                    .add(
                        Tlv(EmvTag.TRANSACTION_TYPE.tag(), transactionData.type.emvValue)
                    )
            )
            .append(
                com.lorlatec.tlv.TlvListBuilder()
                    .add(
                        Tlv(
                            EmvTag.TERMINAL_COUNTRY_CODE.tag(),
                            readerConfiguration.terminalConfiguration.countryCode
                        )
                    )
                    .add(
                        Tlv(
                            EmvTag.TERMINAL_TYPE.tag(),
                            readerConfiguration.terminalConfiguration.terminalType.emvValue
                        )
                    )
            )
    }

    /**
     * Adds the AID, unpredictable number and terminal application version. The AID is read through
     * its property delegate, in the same way as the balance in buildUiRequest.
     */
    internal fun buildApplicationTlvs(): com.lorlatec.tlv.TlvListBuilder {
        return com.lorlatec.tlv.TlvListBuilder()
            .add(
                Tlv(
                    EmvTag.APPLICATION_IDENTIFIER_AID_TERMINAL.tag(),
                    processingData.aidDelegate.getValue(processingData, ProcessingData.delegatedProperties[9])
                )
            )
            .add(
                Tlv(
                    EmvTag.UNPREDICTABLE_NUMBER.tag(),
                    processingData.unpredictableNumber()
                )
            )
            .add(
                Tlv(
                    EmvTag.APPLICATION_VERSION_NUMBER_TERMINAL.tag(),
                    readerConfiguration.terminalConfiguration.applicationVersionNumber
                )
            )
    }

    internal fun buildCardDataTlvs(): com.lorlatec.tlv.TlvListBuilder {
        // The cryptogram is computed only when none is stored, then kept on processingData, so
        // later calls reuse the stored value.
        if (processingData.applicationCryptogram == null) {
            processingData.applicationCryptogram = processingData.computeApplicationCryptogram()
        }
        return com.lorlatec.tlv.TlvListBuilder()
            .add(
                Tlv(
                    EmvTag.APPLICATION_CRYPTOGRAM.tag(),
                    processingData.applicationCryptogram
                )
            )
            .add(processingData.findResponseTlv(EmvTag.APPLICATION_INTERCHANGE_PROFILE.tag()))
            .add(processingData.findRecordTlv(EmvTag.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER.tag()))
            .add(processingData.findResponseTlv(EmvTag.APPLICATION_TRANSACTION_COUNTER_ATC.tag()))
            .add(processingData.findRecordTlv(EmvTag.APPLICATION_USAGE_CONTROL.tag()))
            .add(processingData.findCardTlv(EmvTag.CARDHOLDER_NAME.tag()))
            .add(processingData.findResponseTlv(EmvTag.CRYPTOGRAM_INFORMATION_DATA.tag()))
            .add(processingData.findCardTlv(EmvTag.DEDICATED_FILE_DF_NAME.tag()))
            .add(
                Tlv(
                    EmvTag.DEDICATED_FILE_DF_NAME.tag(),
                    processingData.dfNameDelegate.getValue(processingData, ProcessingData.delegatedProperties[15])
                )
            )
            .add(processingData.findResponseTlv(EmvTag.ISSUER_APPLICATION_DATA.tag()))
            .add(processingData.findRecordTlv(EmvTag.TRACK_1_DISCRETIONARY_DATA.tag()))
            .add(processingData.findRecordTlv(EmvTag.TRACK_2_EQUIVALENT_DATA.tag()))
            .add(buildPaymentAccountReferenceTlv())
    }

    /**
     * Used by buildCardDataTlvs and directly by the decline outcome. Example: a record TLV of
     * length 29 is returned unchanged, while a missing record or a length of 28 or 30 yields the
     * tag with a null value.
     */
    internal fun buildPaymentAccountReferenceTlv(): Tlv {
        val tlv = processingData.findRecordTlv(EmvTag.PAYMENT_ACCOUNT_REFERENCE.tag())
        // Only a payment account reference of the expected length is passed on; otherwise the tag goes out empty.
        if (tlv != null && tlv.length == 29) {
            return tlv
        }
        return Tlv(EmvTag.PAYMENT_ACCOUNT_REFERENCE.tag(), null as ByteArray?)
    }

    /**
     * The combination for the transaction type and candidate is copied with the candidate
     * identifier, falling back to an empty identifier when no candidate is selected. If
     * getCombination finds none, the update is built with a null combination.
     */
    fun buildStorageUpdateOutcome(): WriteDataStorageUpdateOutcome {
        val combination =
            session.config.getCombination(
                session.transactionData.type,
                session.processingData.selection.candidate
            )?.copy(
                session.processingData.selection.candidate?.identifier() ?: ""
            )
        return WriteDataStorageUpdateOutcome(
            WriteDataStorageUpdate(
                combination,
                session.transactionData,
                session.processingData
            )
        )
    }
}
