/*
 * Collects container entries in insertion order and serializes them by concatenating each entry's
 * content bytes. Container ids are left out of the serialized form.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage

import com.shared.bytes.ByteArrayBuilder
import com.shared.data.ByteArrayConvertible
import com.s.util.LazyFactory

internal class ContainerDataStorage : DataStorage, ByteArrayConvertible {

    private val lazyBuild = LazyFactory.create { Any() }
    private val contents = mutableListOf<ContainerContent>()

    override fun addContent(content: ContainerContent) {
        contents.add(content)
    }

    override fun allContents(): List<ContainerContent> {
        // Returns a fresh list, so callers cannot add to or remove from the stored list.
        return ArrayList(contents)
    }

    override fun toByteArray(): ByteArray {
        val outputBuffer = ByteArrayBuilder()
        contents.forEach {
            outputBuffer.append(it.content)
        }
        return outputBuffer.build()
    }
}
