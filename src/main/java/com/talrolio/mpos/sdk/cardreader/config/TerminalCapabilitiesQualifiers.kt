/*
 * Decodes a three-entry ByteInfo list into read-only capability flags, with data-input bits in
 * entry 0, CVM bits in entry 1 and security bits in entry 2. Input may be hex text, raw bytes or
 * ByteInfo values, and each constructor leads to the primary one. Every flag is read once at
 * construction, so later changes to the entries are not reflected. The companion keeps its own
 * throttled CPU-time sampler.
 */
package com.talrolio.mpos.sdk.cardreader.config

import android.os.Process
import com.shared.base.ByteInfoBase
import com.shared.model.ByteInfo
import com.shared.model.ByteInfo.ByteInfoType
import com.shared.util.HexUtil

class TerminalCapabilitiesQualifiers(hex: List<ByteInfo> = listOf()) : ByteInfoBase(hex, 3) {

    constructor(bytes: ByteArray) : this(bytes.map { ByteInfo(it) })
    constructor(hex: String) : this(HexUtil.getByteArrayFromByteString(hex))

    private val byteInfoIndexDataInputCapabilities = 0
    private val byteInfoIndexCvmCapabilities = 1
    private val byteInfoIndexSecurityCapability = 2

    private val cardDataInputCapabilities = byteInfoList[byteInfoIndexDataInputCapabilities]
    private val cvmCapabilities = byteInfoList[byteInfoIndexCvmCapabilities]
    private val securityCapability = byteInfoList[byteInfoIndexSecurityCapability]

    /**
     * Property initializers run in declaration order, so the index and entry fields above must
     * stay before these flags, or the flags would read unset values.
     */
    val isManualKeyEntrySupported = cardDataInputCapabilities.getBit(ByteInfoType.EIGHTH)
    val isMsSupported = cardDataInputCapabilities.getBit(ByteInfoType.SEVENTH)
    val isIcWithContactSupported = cardDataInputCapabilities.getBit(ByteInfoType.SIXTH)
    val isPlaintextPinForIccVerificationSupported = cvmCapabilities.getBit(ByteInfoType.EIGHTH)
    val isEncipheredPinForOnlineVerificationSupported = cvmCapabilities.getBit(ByteInfoType.SEVENTH)
    val isSignaturePaperSupported = cvmCapabilities.getBit(ByteInfoType.SIXTH)
    val isEncipheredPinForOfflineVerificationSupported = cvmCapabilities.getBit(ByteInfoType.FIFTH)
    val isNoCvmRequired = cvmCapabilities.getBit(ByteInfoType.FOURTH)
    val isSDASupported = securityCapability.getBit(ByteInfoType.EIGHTH)
    val isDDASupported = securityCapability.getBit(ByteInfoType.SEVENTH)
    val isCardcaptureSupported = securityCapability.getBit(ByteInfoType.SIXTH)
    val isCDASupported = securityCapability.getBit(ByteInfoType.FOURTH)

    companion object {
        @JvmField
        var sampledCpuTime = 0

        @JvmField
        var sampleCounter = 0

        // Refreshes the cached CPU time on the first call and then once every 7148943 calls
        @JvmStatic
        fun sampleElapsedCpuTime(): Int {
            val count = sampleCounter
            sampleCounter = count + 1
            // A negative count after Int overflow still refreshes when it is a multiple of
            // 7148943, because Kotlin's % keeps the dividend's sign.
            if (count % 7148943 != 0) {
                return sampledCpuTime
            }
            sampledCpuTime = Process.getElapsedCpuTime().toInt()
            return sampledCpuTime
        }
    }
}
