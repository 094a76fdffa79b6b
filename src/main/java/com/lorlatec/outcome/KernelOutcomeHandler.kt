/*
 * Turns the kernel's decision into a TransactionOutcome and hands it to the response handler. Each
 * outcome method picks an OutcomeType and asks OutcomeDataBuilder for the UI request, the TLV
 * bytes, the storage update and the timing data. It then sends the result through dispatch, which
 * drops it once the session is cancelled. decideOutcome and handleCommunicationError choose
 * between the other methods. The tryAnotherInterfaceOr methods fall back to ending or declining
 * when the terminal qualifiers rule out another interface. All data comes from the shared
 * TransactionSession, so the builders see whatever the kernel stored there before the call.
 */
package com.lorlatec.outcome

import com.talrolio.mpos.sdk.transaction.outcome.AlternateInterface
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeType
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome
import com.talrolio.mpos.sdk.transaction.outcome.TryAgainOutcomeType
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest

internal class KernelOutcomeHandler(
    private val session: com.lorlatec.context.TransactionSession,
    private val responseHandler: com.s.ed.ResponseHandler
) : OutcomeHandler {
    /**
     * A single builder serves every outcome of this handler and reads from the same session passed
     * in here.
     */
    private val dataBuilder = OutcomeDataBuilder(session)

    /**
     * The outcome is fully built before this check. A cancelled session still runs the builders,
     * including any cryptogram computation in buildCardDataTlvs, but nothing reaches the response
     * handler.
     */
    private fun dispatch(outcome: TransactionOutcome) {
        if (!session.isCancelled()) {
            responseHandler.onOutcome(outcome)
        }
    }

    /**
     * A decline carries the transaction TLVs, the payment account reference and the status TLVs.
     * Unlike approve and requestOnline, it has no application or card data TLVs and no cardholder
     * verification method.
     */
    override fun decline() {
        val uiRequest = dataBuilder.buildUiRequest(UiRequest.MessageIdentifier.NOT_AUTHORISED)
        val tlvsBytes = dataBuilder.buildTransactionTlvs().add(dataBuilder.buildPaymentAccountReferenceTlv())
            .addAll(dataBuilder.buildStatusTlvs()).toByteArray()
        val writeDataStorageUpdateOutcome = dataBuilder.buildStorageUpdateOutcome()
        val timing = dataBuilder.processingData.discretionaryData()
        val outcomeParameters = OutcomeParameters(
            uiRequest = uiRequest,
            tlvsBytes = tlvsBytes,
            writeDataStorageUpdateOutcome = writeDataStorageUpdateOutcome,
            timing = timing
        )
        val outcome = TransactionOutcome(OutcomeType.DECLINED, outcomeParameters)
        dispatch(outcome)
    }

    override fun approve() {
        // This is null when processingData holds no outcome parameters yet; the outcome then goes
        // out without a verification method.
        val cardholderVerificationMethod = dataBuilder.processingData.outcomeParameters?.cardholderVerificationMethod
        val uiRequest = dataBuilder.buildUiRequest(UiRequest.MessageIdentifier.APPROVED)
        // The byte layout follows this order: transaction, application, card data, then status
        // TLVs. buildCardDataTlvs may compute and store the application cryptogram as a side
        // effect.
        val tlvsBytes = com.lorlatec.tlv.TlvListBuilder()
            .append(dataBuilder.buildTransactionTlvs())
            .append(dataBuilder.buildApplicationTlvs())
            .append(dataBuilder.buildCardDataTlvs())
            .addAll(dataBuilder.buildStatusTlvs())
            .toByteArray()
        val writeDataStorageUpdateOutcome = dataBuilder.buildStorageUpdateOutcome()
        val outcomeParameters = OutcomeParameters(
            cardholderVerificationMethod = cardholderVerificationMethod,
            uiRequest = uiRequest,
            tlvsBytes = tlvsBytes,
            writeDataStorageUpdateOutcome = writeDataStorageUpdateOutcome,
            timing = dataBuilder.processingData.discretionaryData()
        )
        val outcome = TransactionOutcome(OutcomeType.APPROVED, outcomeParameters)
        dispatch(outcome)
    }

    /**
     * Matches approve field for field; only the message identifier and the outcome type differ.
     */
    override fun requestOnline() {
        val cardholderVerificationMethod = dataBuilder.processingData.outcomeParameters?.cardholderVerificationMethod
        val uiRequest = dataBuilder.buildUiRequest(messageIdentifier = UiRequest.MessageIdentifier.AUTHORISING_PLEASE_WAIT)
        val tlvsBytes = com.lorlatec.tlv.TlvListBuilder()
            .append(dataBuilder.buildTransactionTlvs())
            .append(dataBuilder.buildApplicationTlvs())
            .append(dataBuilder.buildCardDataTlvs())
            .addAll(dataBuilder.buildStatusTlvs())
            .toByteArray()
        val writeDataStorageUpdateOutcome = dataBuilder.buildStorageUpdateOutcome()
        val outcomeParameters = OutcomeParameters(
            cardholderVerificationMethod = cardholderVerificationMethod,
            uiRequest = uiRequest,
            tlvsBytes = tlvsBytes,
            writeDataStorageUpdateOutcome = writeDataStorageUpdateOutcome,
            timing = dataBuilder.processingData.discretionaryData()
        )
        val outcome = TransactionOutcome(OutcomeType.ONLINE_REQUEST, outcomeParameters)
        dispatch(outcome)
    }

    /**
     * Missing qualifiers, or an unset contact chip flag, count as support for another interface.
     * Example: qualifiers null gives true. Chip flag false with magnetic stripe false gives false.
     * Chip flag false with magnetic stripe true gives true.
     */
    private fun hasSupportedInterface(): Boolean {
        val qualifiers = session.processingData.terminalData().terminalTransactionQualifiers()
        val hasInterface =
            qualifiers?.isEmvCcSupported?.or(qualifiers.isMsModeSupported) ?: true
        return hasInterface
    }

    /**
     * Without another interface, the transaction ends with no UI status and, since the state is
     * NONE, no timing data.
     */
    override fun tryAnotherInterfaceOrEnd() {
        if (hasSupportedInterface()) {
            tryAnotherInterface()
        } else {
            endApplication(TerminalState.NONE)
        }
    }

    /**
     * Uses the same test as tryAnotherInterfaceOrEnd, but the fallback is a full decline outcome
     * with its TLVs.
     */
    override fun tryAnotherInterfaceOrDecline() {
        if (hasSupportedInterface()) {
            tryAnotherInterface()
        } else {
            decline()
        }
    }

    private fun tryAnotherInterface() {
        val type = OutcomeType.TRY_ANOTHER_INTERFACE
        // This UI request is built directly rather than through buildUiRequest, so it carries no
        // balance, value qualifier or currency.
        val uiRequest = UiRequest(
            messageIdentifier = UiRequest.MessageIdentifier.PLEASE_INSERT_OR_SWIPE_CARD,
            status = UiRequest.Status.READY_TO_READ
        )
        // Only the status TLVs go out here, with no amounts, application or card data.
        val tlvsBytes = com.lorlatec.tlv.TlvListBuilder().addAll(dataBuilder.buildStatusTlvs()).toByteArray()
        val alternateInterface = AlternateInterface.CONTACT_CHIP_OR_MAG_STRIPE
        val writeDataStorageUpdateOutcome = dataBuilder.buildStorageUpdateOutcome()
        val outcomeParameters = OutcomeParameters(
            uiRequest = uiRequest,
            tlvsBytes = tlvsBytes,
            alternateInterface = alternateInterface,
            writeDataStorageUpdateOutcome = writeDataStorageUpdateOutcome,
            timing = dataBuilder.processingData.discretionaryData()
        )
        val transactionOutcome = TransactionOutcome(type, outcomeParameters)
        dispatch(transactionOutcome)
    }

    /**
     * All outcome parameters come from the try-again type itself; no session data is added.
     */
    override fun tryAgain(type: TryAgainOutcomeType) {
        val outcome = TransactionOutcome(OutcomeType.TRY_AGAIN, type.outcomeParameters())
        dispatch(outcome)
    }

    override fun endApplication(state: Int, messageIdentifier: UiRequest.MessageIdentifier?, hasTransactionTlvs: Boolean) {
        // Maps the terminal state to a UI status. Any state outside the four known ones falls back
        // to no status, the same as NONE.
        val ui = when (state) {
            TerminalState.NONE -> UiRequest(messageIdentifier, null)
            TerminalState.ERROR -> UiRequest(messageIdentifier, UiRequest.Status.PROCESSING_ERROR)
            TerminalState.READY -> UiRequest(messageIdentifier, UiRequest.Status.READY_TO_READ)
            TerminalState.NOT_READY -> UiRequest(messageIdentifier, UiRequest.Status.NOT_READY)
            else -> UiRequest(messageIdentifier, null)
        }
        // With hasTransactionTlvs, the status TLVs follow the transaction TLVs; otherwise the
        // status TLVs stand alone.
        val tlvs = if (hasTransactionTlvs) {
            dataBuilder.buildTransactionTlvs().addAll(dataBuilder.buildStatusTlvs())
        } else {
            com.lorlatec.tlv.TlvListBuilder().addAll(dataBuilder.buildStatusTlvs())
        }.toByteArray()

        // NONE is the only state whose outcome omits the timing data.
        val timing =
            if (state == TerminalState.NONE) null
            else
                dataBuilder.processingData.discretionaryData()
        val writeDataStorageUpdateOutcome = dataBuilder.buildStorageUpdateOutcome()
        val outcomeParameters = OutcomeParameters(
            uiRequest = ui,
            tlvsBytes = tlvs,
            timing = timing,
            writeDataStorageUpdateOutcome = writeDataStorageUpdateOutcome
        )
        val outcome = TransactionOutcome(OutcomeType.END_APPLICATION, outcomeParameters)
        dispatch(outcome)
    }

    /**
     * Once the session is complete, the outcome asks for tearing recovery. Before that, the
     * transaction ends with no status or timing, and the message asks the user to insert, swipe or
     * try another card.
     */
    override fun handleCommunicationError() {
        if (session.isComplete()) {
            tryAgain(TryAgainOutcomeType.TEARING_RECOVERY)
        } else {
            endApplication(
                TerminalState.NONE,
                UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD
            )
        }
    }

    /**
     * The checks run in order and the first match wins. Example: a candidate that needs another
     * interface goes to tryAnotherInterfaceOrDecline even on an offline-only reader. On an
     * offline-only reader whose card flags disallow another interface, the result is a decline.
     * Anything else requests online authorisation.
     */
    override fun decideOutcome() {
        when {
            // The comparison with true treats a missing candidate as not needing another
            // interface.
            session.processingData.selection.candidate?.requiresAnotherInterface() == true -> {
                tryAnotherInterfaceOrDecline()
            }
            session.processingData.readerConfig().isReaderOfflineOnly() -> {
                if (session.processingData.cardFlags().allowsOtherInterface()) {
                    tryAnotherInterfaceOrDecline()
                } else {
                    decline()
                }
            }
            else -> {
                requestOnline()
            }
        }
    }
}
