/*
 * Passes the data storage request to the caller's callback and waits for a reply. A 30-second
 * timer ends the flow as failed, with a processing error message, if no reply comes first. The
 * timer and the callback share the responded flag, and whichever sets it first wins, so only one
 * of them acts. A valid reply is stored as the processing data's data storage, and the flow
 * proceeds after any reply that wins.
 */
package com.s.dk

import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import com.s.dh.ReadDataStorageData
import com.s.dl.ScheduledTask
import com.s.util.toHexString
import com.s.ea.FlowContext
import com.s.ea.TerminalState
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean

class DataStorageRequestStep : ContainerStep {

    private val responded: AtomicBoolean = AtomicBoolean(false)
    private val timeoutMillis: Long = 30000L
    private var timeoutHandle: ScheduledTask<Unit>? = null

    override fun clearTags(steps: FlowContext<ReadDataStorageData>) {
        timeoutHandle = steps.schedule(timeoutMillis) {
            // getAndSet returns true when the callback has already run, so the timer then does
            // nothing.
            if (responded.getAndSet(true)) {
                return@schedule
            }
            steps.finishWithOutcome(
                TerminalState.FAILED,
                UiRequest.MessageIdentifier.PROCESSING_ERROR
            )
        }
        val request =
            DataStorageRequest(steps.processingData())
        val data = steps.processingData()
        val pdol = request.pdol
        val pdolUpdate = request.pdolUpdate
        val resumeTransaction = request.resumeTransaction
        data.refresh()
        val cardFeatureDescriptor = request.cardFeatureDescriptor
        val dataStorageDirectory = request.dataStorageDirectory
        val dataContainersRecords = request.dataContainersRecords
        val dataContainersRecordsMapped = mutableListOf<Pair<String, String>>()
        dataContainersRecords.forEach {
            dataContainersRecordsMapped.add(
                Pair(
                    it.containerId.toHexString(),
                    it.containerContent.toHexString()
                )
            )
        }


        steps.callbacks.requestDataStorage(request, callback@{ response ->
            timeoutHandle?.cancel()
            val respondedAlreadySet = responded.getAndSet(true)
            if (respondedAlreadySet) {
                return@callback
            }

            val dataStorageUpdatedTemplate = response.dataStorageUpdatedTemplate
            val commitControlSettings = response.commitControlSettings
            val pdolUpdate = response.pdolUpdate
            if (response.isValid()) {
                // An invalid reply leaves the stored data storage unchanged, but the flow still
                // proceeds.
                steps.processingData().dataStorage = response.toDataStorage()
            }
            steps.proceed()
        })
    }

    // Random
    companion object {
        private const val M2: Int = 5951272

        @JvmField
        var value: Int = 0
        @JvmField
        var modC: Int = 0

        @JvmStatic
        fun nextRandom(): Int {
            // Works like the counter in ContainerReadStep, refreshing the cached value on every
            // 5951272nd call, starting with the first.
            val nextValue = modC % M2
            modC++
            if (nextValue != 0) {
                return value
            }

            value = Random().nextInt()

            return value
        }
    }
}
