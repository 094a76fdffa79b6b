/*
 * Holds an encrypted data storage directory. It lazily decrypts an 8-byte header and a body, and
 * splits the body into fixed 10-byte records whose container ids are also collected into their own
 * list. clear wipes the raw bytes, the digest, the header and every record and id. toByteArray and
 * copyOfRawData each return a new copy of the raw bytes.
 */
package com.s.dh

import com.s.dp.Decryptor
import com.s.ds.SecureData
import com.s.util.createLazy
import com.s.du.clear

class DataStorageContainers(
    val rawData: ByteArray,
    private val digest: ByteArray,
    private val decryptor: Decryptor
) : SecureData {

    val decodedData: ByteArray by createLazy {
        if (rawData.isEmpty()) {
            byteArrayOf()
        } else {
            decryptor.decrypt(rawData, 0, headerSize)
        }
    }

    private val headerSize = 8
    private val recordSize = 10

    val records: List<DataStorageRecord> by createLazy {
        val list = mutableListOf<DataStorageRecord>()

        if (rawData.isNotEmpty()) {
            val decryptedBytes = decryptor.decrypt(rawData, headerSize, rawData.size)

            // Slices start at 0, 10, 20 and so on, so a 30-byte decrypted body gives three
            // records.
            for (index in decryptedBytes.indices step recordSize) {
                val recordBytes = decryptedBytes.copyOfRange(index, index + recordSize)
                list.add(DataStorageRecord(bytes = recordBytes))
            }
        }

        list
    }

    val rawContainers: List<ByteArray> by createLazy {
        records.map { it.containerId }
    }

    override fun clear() {
        rawData.clear()
        digest.clear()
        decodedData.clear()

        for (record in records) {
            record.clear()
        }

        for (containerId in rawContainers) {
            containerId.clear()
        }
    }

    override fun toByteArray(): ByteArray {
        return rawData.copyOf()
    }

    fun copyOfRawData(): ByteArray {
        return rawData.copyOf()
    }
}
