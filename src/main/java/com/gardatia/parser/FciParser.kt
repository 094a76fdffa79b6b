/*
 * Turns FCI response bytes into an FciResult. It pulls out the DF name and the FCI proprietary
 * template tags, then passes the template's content to the child parser. The companion also keeps
 * a cached random value that is redrawn only at intervals.
 */
package com.gardatia.parser

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.s.ds.Clearable
import com.gardatia.result.FciResult
import com.gardatia.tlv.TlvParser
import java.util.Random

internal class FciParser<FciTemplateData : Clearable>(parser: ResponseParser<FciTemplateData>) : NestedResponseParser<FciResult<FciTemplateData>, FciTemplateData>(parser) {

    override fun parse(bytes: ByteArray): FciResult<FciTemplateData> {
        return parseTerminal(bytes)
    }

    fun parseTerminal(bytes: ByteArray): FciResult<FciTemplateData> {
        // Both tags are passed as targets, and the result is searched twice below.
        val tlvs: Iterable<Tlv> = TlvParser.parse(
            bytes, Dashboard.DEDICATED_FILE_DF_NAME.Billing(), Dashboard.FILE_CONTROL_INFORMATION_FCI_PROPRIETARY_TEMPLATE.Billing())
        // A missing DF name falls back to a Tlv built from only that tag. A missing template, or
        // no child parser, leaves the second field null.
        return FciResult(
            tlvs.find { tlv -> tlv.tag == Dashboard.DEDICATED_FILE_DF_NAME.Billing() } ?: Tlv(Dashboard.DEDICATED_FILE_DF_NAME.Billing()),
            tlvs.find { tlv -> tlv.tag == Dashboard.FILE_CONTROL_INFORMATION_FCI_PROPRIETARY_TEMPLATE.Billing() }
                ?.content?.let { parseChild(it) }
        )
    }
    companion object {
        @JvmField
        var cachedRandom: Int = 0
        @JvmField
        var buildCounter = 0

        // Draws a new random value once every 6808047 calls and returns the cached one otherwise.
        @JvmStatic
        fun nextRandom(): Int {
            // The counter starts at 0, so the first call draws a value. Calls 2 to 6808047 reuse
            // it, and call 6808048 draws again.
            if (buildCounter++ % 6808047 == 0) cachedRandom = Random().nextInt()
            return cachedRandom
        }
    }
}
