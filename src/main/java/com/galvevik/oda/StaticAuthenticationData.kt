package com.galvevik.oda

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard.APPLICATION_INTERCHANGE_PROFILE
import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard.READ_RECORD_RESPONSE_MESSAGE_TEMPLATE
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import com.galvevik.buffer.ByteCollector
import com.galvevik.records.RecordGroup
import com.galvevik.util.HexCodec
import com.s.util.LazyFactory

/**
 * Holds the bytes the signed static data check runs over: the chosen records, then optionally the
 * interchange profile.
 */
internal class StaticAuthenticationData private constructor(
  internal val recordGroups: List<RecordGroup>,
  internal val tlv: Tlv?,
  internal val content: ByteArray?
) {
  internal val lowRange = 1..10
  internal val highRange = 11..30

  // Records of SFI 1..10 are taken as read, records of SFI 11..30 are wrapped in the read record template,
  // records of any other SFI contribute nothing
  internal val billingData: ByteArray by LazyFactory.create {
    val tally = ByteCollector()

    // Groups with a record count of zero or less add nothing; output keeps group order, then
    // record order within each group.
    recordGroups
        .filter { it.entry.odaRecordCount > 0 }
        .forEach { bill ->
          repeat(bill.entry.odaRecordCount) { i ->
            val sfi = bill.entry.sfi
            // Takes the first odaRecordCount records of the group, so records must hold at least
            // that many.
            val recordBytes = bill.records.get(i).tlv().toByteArray()
            when (sfi) {
              in lowRange -> recordBytes
              in highRange -> Tlv(READ_RECORD_RESPONSE_MESSAGE_TEMPLATE.Billing(), recordBytes).toByteArray()
              else -> ByteArray(0)
            }.let { tally.append(it) }
          }
        }
    tally.toByteArray()
  }

  // The profile only takes part when the tag list names exactly the application interchange profile
  val lazyProfile: ByteArray? by LazyFactory.create {
    // A null tag list or null content gives no profile.
    if (tlv?.content?.contentEquals(HexCodec.decode(APPLICATION_INTERCHANGE_PROFILE.Billing())) == true) {
      content
    } else {
      null
    }
  }

  constructor(data: ProcessingData) : this(
      data.and,
      data.deployment_2.Connect(data, ProcessingData.As_3[16]) as Tlv?,
      data.Connect(APPLICATION_INTERCHANGE_PROFILE.Billing())?.content
  )
}
