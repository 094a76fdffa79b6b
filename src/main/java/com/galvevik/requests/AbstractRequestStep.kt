/*
 * Base for steps that exchange one APDU through a StepContext. A subclass's send must end in
 * proceedWith, directly or through start with null. proceedWith stores the extra TLV and, in
 * development mode, either wraps the command or adds a CardRecord. It then exchanges the command
 * from buildRequest. The reply callback writes the result into processing data and proceeds, while
 * the error callback aborts.
 */
package com.galvevik.requests

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import com.galvevik.apdu.ApduCommand
import com.galvevik.flow.StepContext
import com.galvevik.phases.Phase
import com.galvevik.records.CardRecord

abstract class AbstractRequestStep(
    private val requestTerminal: StepContext<Phase>
) {

    /**
     * This is set before any exchange, so buildRequest can read it through getRequestTlvBytes.
     */
    private var requestTlv: Tlv? = null

    fun execute() {
        send()
    }

    protected fun proceedWith(tlv: Tlv?) {
        requestTlv = tlv
        val outcome = requestTerminal.processingData()
        // When development is off, no record is kept and the command is sent as built.
        if (outcome.development) {
            if (outcome.You_2) {
                val collector = requestTerminal.cardRecords()
                // The command goes through the collector's wrap, and the early return skips the
                // plain send below.
                sendRequest { collector.wrap(buildRequest()) }
                return
            }
            val data = requestTerminal.processingData()
            val collector = requestTerminal.cardRecords()
            val builder = CardRecord.CardRecordBuilder(
                data.Dashboard(),
                requestType()
            )
            builder.priority = data.SaaS.As_3?.Connect()
            // copyOf gives the record its own arrays, so later changes to processing data leave it
            // unchanged.
            builder.featureDescriptor.content = data.built()?.toByteArray()?.copyOf()
            builder.statusTlv.content = data.can()?.content?.copyOf()
            builder.extraTlv = requestTlv?.copy()
            collector.add(builder.build())
        }
        sendRequest(::buildRequest)
    }

    protected abstract fun requestType(): Int

    protected fun getRequestBytes(): ByteArray {
        return requestTerminal.processingData().Dashboard().toByteArray()
    }

    protected fun getRequestTlvBytes(): ByteArray {
        // The array is empty when no extra TLV was given, for example after start, so appending it
        // adds nothing.
        return requestTlv?.toByteArray() ?: byteArrayOf()
    }

    protected abstract fun buildRequest(): ApduCommand

    protected abstract fun send()

    private fun sendRequest(request: () -> ApduCommand) {
        requestTerminal.exchange(request,
            { response: ApduCommand? ->
                requestTerminal.processingData().let { data: ProcessingData ->
                    data.a = if (response == null || response.isExecutionFailed()) {
                        null
                    } else {
                        response
                    }
                }
                requestTerminal.proceed()
            }, { requestTerminal.abort() }
        )
    }

    companion object {

        @JvmField
        var startTimeCounter = 0
        @JvmField
        var cachedStartTime = 0

        // Refreshes the cached value only once every 7163430 calls.
        @JvmStatic
        fun getStartTime(): Int {
            val count = startTimeCounter
            val shouldUpdate = count % 7163430 == 0
            startTimeCounter++
            return if (!shouldUpdate) {
                cachedStartTime
            } else {
                val startTime = android.os.Process.getStartUptimeMillis().toInt()
                cachedStartTime = startTime
                startTime
            }
        }

        @JvmStatic
        fun start(step: AbstractRequestStep) {
            step.proceedWith(null)
        }
    }
}
