/*
 * Reads the data container records that the decrypted directory lists. Only records whose
 * container id is among the supported ids are read. Each read uses a read-record command built
 * from the record's flag and the directory's SFI, and each successful payload is added to the
 * processing data as container content. A failed read throws, and the companion keeps a cached
 * random number.
 */
package com.s.dk

import com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage.ContainerContent
import com.s.dg.DataStorageException
import com.s.dh.ReadDataStorageData
import com.s.util.toHexString
import com.s.util.toUnsignedInt
import com.s.ea.FlowContext
import java.util.Random

class ContainerReadStep : ContainerStep {

    override fun clearTags(steps: FlowContext<ReadDataStorageData>) {
        val data = steps.processingData()
        val recordsSize = data.requireDataStorageContainers().records.size
        val supportedContainerIds = steps.stepData().supportedContainerIds
        // With no records there is nothing to read, so the flow moves on at once.
        if (recordsSize == 0) {
            steps.proceed()
        } else {
            val sfi = steps.processingData().dataStorageInfo().sfi
            steps.execute({
                val containerRecords = steps.processingData().requireDataStorageContainers().records
                val recordsSizeLoop = containerRecords.size
                for (i in 0 until recordsSizeLoop) {
                    val supportedContainerIdsLoop =
                        steps.stepData().supportedContainerIds
                    val scaRecord = containerRecords[i]
                    val containerId = scaRecord.containerId
                    if (supportedContainerIdsLoop.containerIds.any { scaContainer -> scaContainer.id.contentEquals(containerId) }) {
                        val containerFlag = scaRecord.flag.toUnsignedInt()
                        // SFI in the upper five bits, low bits 100
                        val offset = (sfi shl 3) + 4
                        val response = steps.cardReader().readRecord(containerFlag, offset)
                        if (response.isSuccessful().not()) {
                            throw DataStorageException("Failed to retrieve Data container ContainerId:${scaRecord.containerId.toHexString()} SFI: $sfi")
                        }

                        steps.processingData().addContainerContent(ContainerContent(scaRecord.containerId, response.payload().toByteArray()))
                    }
                }

            }, { steps.proceed() }, { abortFlow(steps) })
        }
    }

    // Random
    companion object {
        private const val M2: Int = 7858983

        @JvmField
        var value: Int = 0
        @JvmField
        var modC: Int = 0

        @JvmStatic
        fun nextRandom(): Int {
            // The cached value is replaced only when the call count is a multiple of M2, which
            // includes the first call, when modC is 0. Every other call returns the last value.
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
