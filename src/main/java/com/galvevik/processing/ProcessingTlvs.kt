/*
 * Pairs processing data with a TLV list so that a lookup by tag always returns a TLV, falling back
 * to an empty one. It keeps the terminal connection taken at construction and compares instances
 * by both fields.
 */
package com.galvevik.processing

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import com.galvevik.terminal.TerminalConnection
import com.s.util.JsonUtil

internal class ProcessingTlvs(
  private val processingData: ProcessingData,
  private val tlvList: List<Tlv>
) {
  override fun toString(): String = JsonUtil.toJson2(this)

  @JvmField
  val connection: TerminalConnection = processingData.Terminal()

  // Falls back to an empty TLV carrying only the requested tag
  fun findTlv(tag: String): Tlv = tlvList.firstOrNull { it.tag == tag }
    ?: Tlv(tag)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ProcessingTlvs) return false
    return processingData == other.processingData && tlvList == other.tlvList
  }

  override fun hashCode(): Int {
    // Hashes the same two fields that equals compares, so equal instances hash alike.
    return processingData.hashCode() * 31 + tlvList.hashCode()
  }
}
