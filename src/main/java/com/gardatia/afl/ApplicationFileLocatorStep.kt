/*
 * Checks a read-record result for its application file locator, then checks four more card tags in
 * a nested chain. find takes the AFL TLV out of the ReadRecordData. onFound wraps the same data in
 * a StepData and runs one TagLengthStep per tag, each with its own IntRange.
 */
package com.gardatia.afl

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.gardatia.chain.ChainBuilder
import com.gardatia.chain.StepContext
import com.gardatia.chain.StepData
import com.gardatia.record.ReadRecordData
import com.s.ax.KernelBase
import com.gardatia.tagrange.TagLengthStep
import kotlin.ranges.IntRange

class ApplicationFileLocatorStep : KernelBase<ReadRecordData>() {

    /**
     * Spans 0 through 19 inclusive, twenty values, for the track 2 equivalent data tag; each range
     * below holds a single value.
     */
    private val wideRange = IntRange(0, 19)
    private val firstByte = IntRange(1, 1)
    private val thirdByte = IntRange(3, 3)
    private val secondByte = IntRange(2, 2)

    override fun onFound(tlv: Tlv?, terminal: StepContext<ReadRecordData>) {
        // The order of the add calls sets the order the tags are checked in; terminal.complete()
        // sits in the listener, so this step finishes only once the nested chain reaches it.
        terminal.run(StepData(terminal.data()), ChainBuilder<StepContext<*>>()
                .add(TagLengthStep(Dashboard.TRACK_2_EQUIVALENT_DATA, wideRange))
                .add(TagLengthStep(Dashboard.APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER, firstByte))
                .add(TagLengthStep(Dashboard.APPLICATION_EFFECTIVE_DATE, thirdByte))
                .add(TagLengthStep(Dashboard.APPLICATION_VERSION_NUMBER_CARD, secondByte))
                .listener { terminal.complete() }
                .build())
    }

    override fun find(terminal: StepContext<ReadRecordData>): Tlv =
            terminal.data().findTlv(Dashboard.APPLICATION_FILE_LOCATOR_AFL.Billing())

    override fun describe(): String {
        return "ApplicationFileLocatorStep"
    }
}
