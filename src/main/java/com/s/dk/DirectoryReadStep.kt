/*
 * Reads the card's data storage directory and turns it into the containers that the container read
 * step uses. The response is parsed as TLVs, and the first data storage directory tag is taken. If
 * that tag exists and the validator accepts it, it is stored together with its digest and the
 * decryptor as DataStorageContainers, and the flow proceeds. A failed command, a missing tag or a
 * rejected value aborts the flow.
 */
package com.s.dk

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag
import com.s.dh.DataStorageContainers
import com.s.dh.ReadDataStorageData
import com.s.ds.Validator
import com.s.du.parseTlvs
import com.s.ea.FlowContext

class DirectoryReadStep(private val validator: Validator<ByteArray>) : ContainerStep {

    override fun clearTags(steps: FlowContext<ReadDataStorageData>) {
        steps.sendCommand(
            { steps.proceed() },
            { result ->
                if (result.isSuccessful()) {
                    val response = result.response()
                    val responseData = response.data
                    val dataStorageDirectoryData =
                        responseData.parseTlvs().firstOrNull { EmvTag.DATA_STORAGE_DIRECTORY.tagValue() == it.tag }?.content
                    if (dataStorageDirectoryData != null && validator.isValid(dataStorageDirectoryData)) {
                        val data = steps.processingData()
                        val dataHash = (data.digester.digest(dataStorageDirectoryData))
                        data.dataStorageContainers =
                            DataStorageContainers(dataStorageDirectoryData, dataHash, data.decryptor)
                        steps.proceed()
                    } else {
                        abort(steps)
                    }
                } else {
                    abort(steps)
                }
            }
        )
    }

    fun abort(steps: FlowContext<ReadDataStorageData>) {
        abortFlow(steps)
    }
}
