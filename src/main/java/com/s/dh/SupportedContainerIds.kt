/*
 * Wraps a list of container ids. Each id prints as hex, and the list prints as those hex strings
 * joined together.
 */
package com.s.dh

import com.s.util.toHexString

class SupportedContainerIds(
    val containerIds: List<ContainerId>
) {
    override fun toString(): String {
        return containerIds.joinToString()
    }

    class ContainerId(
        val id: ByteArray
    ) {
        override fun toString(): String {
            return id.toHexString()
        }
    }
}
