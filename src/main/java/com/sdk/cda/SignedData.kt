/*
 * Recovers a card's signed dynamic data with RSA and exposes the values the verification step
 * compares. TLV contents become byte arrays at construction, and the rest is computed on first
 * access. The modular exponentiation therefore runs the first time recoveredData, dynamicData or
 * payload is read. Both digests use one hasher: payload covers the recovered fields plus
 * terminalDynamicData, and combined covers transactionData plus the filtered response TLVs.
 */
package com.sdk.cda

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.security.DefaultHasher
import com.talrolio.mpos.sdk.security.Hasher
import com.sdk.encoding.ByteArrayBuilder
import com.sdk.parsing.DynamicDataParser
import com.s.util.LazyFactory
import com.sdk.validation.RecoveredDataValidator
import java.math.BigInteger

/**
 * Only this private constructor takes the Hasher; the public constructor below always supplies a
 * DefaultHasher.
 */
class SignedData private constructor(
    signedDataTlv: Tlv,
    exponentTlv: Tlv,
    cryptogramInfoTlv: Tlv,
    val modulus: ByteArray,
    val terminalDynamicData: ByteArray,
    val validator: RecoveredDataValidator,
    val transactionData: ByteArray,
    val tlvs: List<Tlv>,
    private val connected: Boolean,
    private val hasher: Hasher
) {

    constructor(
        signedDataTlv: Tlv,
        exponentTlv: Tlv,
        cryptogramInfoTlv: Tlv,
        modulus: ByteArray,
        terminalDynamicData: ByteArray,
        validator: RecoveredDataValidator,
        transactionData: ByteArray,
        tlvs: List<Tlv>,
        connected: Boolean
    ) : this(
        signedDataTlv,
        exponentTlv,
        cryptogramInfoTlv,
        modulus,
        terminalDynamicData,
        validator,
        transactionData,
        tlvs,
        connected,
        DefaultHasher()
    )

    /**
     * A TLV with null content yields an empty array, so a missing signature fails the length
     * predicate.
     */
    val signedDynamicData: ByteArray = signedDataTlv.content ?: byteArrayOf()
    val cryptogramInformationData: ByteArray = cryptogramInfoTlv.content ?: byteArrayOf()
    private val exponent: ByteArray = exponentTlv.content ?: byteArrayOf()

    private val recovered: RecoveredData by LazyFactory.create {
        recover()
    }

    val recoveredData: RecoveredData
        get() = recovered

    // RSA recovery of the signed data; an empty result is used when recovery fails
    private val recover: () -> RecoveredData = {
        val recoveredBytes =
            runCatching {
                val modulusValue = BigInteger(1, modulus)
                val exponentValue = BigInteger(1, exponent)
                val signedValue = BigInteger(1, signedDynamicData)
                signedValue.modPow(exponentValue, modulusValue).toByteArray().run {
                    // toByteArray prepends a zero sign byte when the top bit is set. For example,
                    // 0x8001 comes out as 00 80 01 and is trimmed here to 80 01, and a zero result
                    // [00] becomes empty. An empty modulus makes modPow throw, and runCatching
                    // turns that into empty bytes.
                    this.takeIf { it[0].toInt() != 0 } ?: copyOfRange(1, this.size)
                }
            }.getOrNull() ?: byteArrayOf()
        RecoveredData(recoveredBytes, DynamicDataParser(), connected)
    }

    // Hash over the recovered fields followed by the terminal dynamic data
    internal val payload: Lazy<ByteArray> = LazyFactory.create {
        // The append order fixes the digest input. The verification step compares this digest with
        // the hash stored in the recovered data.
        hasher.hash(
            ByteArrayBuilder()
                .append(recoveredData.format)
                .append(recoveredData.hashAlgorithm)
                .append(recoveredData.dynamicDataLength)
                .append(recoveredData.dynamicData.bytes)
                .append(recoveredData.padding)
                .append(terminalDynamicData)
                .build()
        )
    }

    // Response TLVs without the signed dynamic application data
    private val filteredData: Lazy<ByteArray> = LazyFactory.create {
        ByteArrayBuilder()
            .appendTlvs(tlvs.filter {
                // TLVs with null content are dropped as well, so they add no bytes to the combined
                // hash.
                it.tag != EmvTag.SIGNED_DYNAMIC_APPLICATION_DATA.tag &&
                        it.content != null
            })
            .build()
    }

    /**
     * Digest of transactionData followed by the filtered TLV bytes; the verification step compares
     * it with the transaction data hash in dynamicData.
     */
    internal val combined: Lazy<ByteArray> = LazyFactory.create {
        hasher.hash(
            transactionData + filteredData.value
        )
    }

    /**
     * Reading dynamicData forces the RSA recovery through recoveredData.
     */
    private val dynamicDataLazy: Lazy<DynamicData> = LazyFactory.create {
        recoveredData.dynamicData
    }

    val dynamicData: DynamicData
        get() = dynamicDataLazy.value
}
