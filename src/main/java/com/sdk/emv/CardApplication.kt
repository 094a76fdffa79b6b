/*
 * Holds the label and priority TLVs of one card application as a fixed pair with value equality,
 * and lets both be wiped together through Clearable.
 */
package com.sdk.emv

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.s.ds.Clearable

internal /**
 * Card application of a directory entry.
 *
 * @property applicationLabel Application Label
 * @property applicationPriority Application Priority Indicator
 */
class CardApplication
constructor(
        val applicationLabel: Tlv,
        val applicationPriority: Tlv): Clearable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so an instance of any other class never equals a
        // CardApplication, even with the same fields.
        if (javaClass != other?.javaClass) return false

        other as CardApplication

        if (applicationLabel != other.applicationLabel) return false
        if (applicationPriority != other.applicationPriority) return false

        return true
    }

    override fun hashCode(): Int {
        var result = applicationLabel.hashCode()
        result = 31 * result + applicationPriority.hashCode()
        return result
    }

    override fun toString(): String {
        return "CardApplication(applicationLabel=$applicationLabel, applicationPriority=$applicationPriority)"
    }

    // Both TLVs are cleared in place while the references stay set, so equality and hashing
    // afterwards reflect the wiped contents.
    override fun clear() {
        applicationLabel.clear()
        applicationPriority.clear()
    }
}
