/*
 * Fetches extended logging data and sends it as extra TLV bytes after a command-template TLV. When
 * the even flag is set, a 30-second timeout races the logging request, and the responded flag lets
 * only the first to finish act. A timeout fails the terminal with a processing error, while a
 * reply proceeds with the logging data. Without the flag, the command is sent with no extra TLV.
 */
package com.galvevik.requests

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.galvevik.apdu.ApduCommand
import com.galvevik.phases.Phase
import com.s.ea.TerminalState
import com.galvevik.flow.StepContext
import com.galvevik.timers.TimeoutHandle
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import java.util.concurrent.atomic.AtomicBoolean

class ExtendedLoggingRequestStep(
    private val terminal: StepContext<Phase>
) : AbstractRequestStep(terminal) {

    private val timeoutMillis = 30 * 1000L
    internal val responded = AtomicBoolean(false)
    internal var loggingHandle: TimeoutHandle<Unit>? = null

    override fun requestType() = 0

    override fun send() {
        if (terminal.processingData().even) {
            loggingHandle = terminal.startTimeout(timeoutMillis) {
                // getAndSet checks and claims in one atomic step, so whichever side runs second
                // does nothing.
                if (!responded.getAndSet(true)) {
                    terminal.finishWith(
                        TerminalState.FAILED,
                        UiRequest.MessageIdentifier.PROCESSING_ERROR
                    )
                }
            }
            terminal.commandExecutor().execute(
                ExtendedLoggingDataRequest(terminal.processingData())
            ) { response ->
                loggingHandle?.cancel()
                if (!responded.getAndSet(true)) {
                    proceedWith(response.extendedLoggingData)
                }
            }
        } else {
            start(this)
        }
    }

    override fun buildRequest(): ApduCommand {
        // The bytes are the template TLV wrapping the request bytes, then the raw extra TLV bytes,
        // which may be empty.
        return terminal.commands()
            .create(
                Tlv(
                    Dashboard.COMMAND_TEMPLATE.Billing(), getRequestBytes()
                ).toByteArray() +
                        getRequestTlvBytes()
            )
    }

}
