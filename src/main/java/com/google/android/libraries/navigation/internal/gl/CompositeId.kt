/*
 * Identifies something by a primary namespace plus a secondary string, with the default secondary
 * part being "0". Equality, hashing and text all use the primary's name(), so primaries with the
 * same name count as the same.
 */
package com.google.android.libraries.navigation.internal.gl

import java.io.Serializable
import java.util.Objects

open class CompositeId : Serializable {
    @JvmField
    val primary: Namespace

    @JvmField
    val secondary: String

    constructor(primary: Namespace, secondary: String) {
        this.primary = primary
        this.secondary = secondary
    }

    final override fun equals(other: Any?): Boolean {
        if (other !is CompositeId) return false
        // Keeping this and hashCode on the same two values keeps equal IDs equal in hash-based
        // collections.
        return primary.name() == other.primary.name() && secondary == other.secondary
    }

    final override fun hashCode(): Int = Objects.hash(primary.name(), secondary)

    /**
     * For example, a primary named "a" with secondary "0" prints as "a-0".
     */
    final override fun toString(): String = "${primary.name()}-$secondary"

    companion object {
        const val DEFAULT_SECONDARY_ID = "0"
    }
}
