/*
 * Splits one directory record into views: bytes 0 to 3 are the container id, byte 4 the flag, byte
 * 5 the status, bytes 6 and 7 the length and the rest the trailer. clear wipes the source bytes
 * and the copied slices.
 */
package com.s.dh

import com.s.ds.Clearable
import com.s.util.createLazy
import com.s.du.clear

class DataStorageRecord(val bytes: ByteArray) : Clearable {

    val containerId: ByteArray by createLazy { bytes.copyOfRange(0, flagIndex) }
    val flag: Byte by createLazy { bytes[flagIndex] }
    val status: Byte by createLazy { bytes[statusIndex] }
    val lengthBytes: ByteArray by createLazy { bytes.copyOfRange(lengthIndex, trailerIndex) }
    val trailer: ByteArray by createLazy { bytes.copyOfRange(trailerIndex, bytes.size) }

    private val flagIndex = 4
    private val statusIndex = 5
    private val lengthIndex = 6
    private val trailerIndex = 8

    override fun clear() {
        bytes.clear()
        containerId.clear()
        lengthBytes.clear()
        trailer.clear()
    }
}
