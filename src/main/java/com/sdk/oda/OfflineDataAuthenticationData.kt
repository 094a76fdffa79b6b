/*
 * Gathers the TLVs and CA key that offline data authentication needs for one transaction. From
 * them it lazily builds a PublicKeyRetriever for the issuer key, one for the ICC key, and the
 * SignedData that the signature step checks. Two mutable inputs must be assigned before the
 * matching lazy value is first read: key before keyRetrievalConfig, and modulus before signedData.
 * Equality, hashing and toString cover only the constructor properties.
 */
package com.sdk.oda

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import com.sdk.cda.SignedData
import com.sdk.keys.PublicKeyRetriever
import com.sdk.util.HexConverter
import com.s.util.LazyFactory
import com.sdk.validation.RecoveredDataValidator

class OfflineDataAuthenticationData(
    val processingData: ProcessingData,
    val issuerCertificate: Tlv,
    val issuerExponent: Tlv,
    val issuerReminder: Tlv,
    val iccCertificate: Tlv,
    val iccExponent: Tlv,
    val caPkIndex: Tlv,
    val rid: String,
    val caPublicKey: TerminalCAPublicKey?
) {

    /**
     * PAN from track 2, read once and passed to both key retrievals as panTrack2.
     */
    private val payloadLazy: Lazy<ByteArray> = LazyFactory.create {
        processingData.track2Data().pan()
    }
    val payload: ByteArray
        get() = payloadLazy.value

    /**
     * Reading signedData before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var modulus: ByteArray
    var recoveredData: ByteArray = byteArrayOf()
    /**
     * Becomes the key of the ICC-level config, so it must be set before keyRetrievalConfig is
     * read.
     */
    lateinit var key: ByteArray

    /**
     * Issuer level: the CA modulus hex becomes the key, or an empty array when there is no CA key.
     * The CA exponent goes in for data recovery and the issuer exponent for hashing.
     */
    val retrievalConfig: Lazy<PublicKeyRetriever> = LazyFactory.create {
        PublicKeyRetriever(
            OdaKeyRetrievalConfig(
                caPublicKey?.publicKeyModulus?.let { HexConverter.toBytes(it) } ?: byteArrayOf(),
                issuerCertificate,
                Tlv("", caPublicKey?.exponentInHex),
                issuerExponent,
                issuerReminder,
                payload,
                4,
                RecoveredDataValidator(2)
            )
        )
    }

    /**
     * Mirrors the issuer level one step down: the issuer exponent is used for recovery and the ICC
     * exponent for hashing. A missing remainder record becomes a TLV holding only the remainder
     * tag.
     */
    val keyRetrievalConfig = LazyFactory.create {
        PublicKeyRetriever(
            OdaKeyRetrievalConfig(
                key,
                iccCertificate,
                issuerExponent,
                iccExponent,
                processingData.recordTlv(
                    EmvTag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_REMAINDER.tag
                )
                    ?: Tlv(EmvTag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_REMAINDER.tag),
                payload,
                10,
                RecoveredDataValidator(4)
            )
        )
    }

    /**
     * Missing signature or cryptogram information data are replaced by tag-only TLVs, and an
     * absent AC response gives an empty TLV list.
     */
    val signedData: Lazy<SignedData> = LazyFactory.create {
        SignedData(
            processingData.generateAcTlv(
                EmvTag.SIGNED_DYNAMIC_APPLICATION_DATA.tag
            ) ?: Tlv(EmvTag.SIGNED_DYNAMIC_APPLICATION_DATA.tag),
            iccExponent,
            processingData.lookupTlv(
                EmvTag.CRYPTOGRAM_INFORMATION_DATA.tag
            ) ?: Tlv(EmvTag.CRYPTOGRAM_INFORMATION_DATA.tag),
            modulus,
            processingData.terminalDynamicData(),
            RecoveredDataValidator(5),
            processingData.transactionData().toByteArray(),
            processingData.acResponse?.response()?.tlvs ?: emptyList(),
            processingData.connected
        )
    }

    /**
     * Ignores modulus, key, recoveredData and the lazy values, so two instances can be equal even
     * after different assignments.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is OfflineDataAuthenticationData &&
                processingData == other.processingData &&
                issuerCertificate == other.issuerCertificate &&
                issuerExponent == other.issuerExponent &&
                issuerReminder == other.issuerReminder &&
                iccCertificate == other.iccCertificate &&
                iccExponent == other.iccExponent &&
                caPkIndex == other.caPkIndex &&
                rid == other.rid &&
                caPublicKey == other.caPublicKey
    }

    /**
     * Uses the same properties as equals; a null caPublicKey contributes 0.
     */
    override fun hashCode(): Int {
        var result = processingData.hashCode()
        result = 31 * result + issuerCertificate.hashCode()
        result = 31 * result + issuerExponent.hashCode()
        result = 31 * result + issuerReminder.hashCode()
        result = 31 * result + iccCertificate.hashCode()
        result = 31 * result + iccExponent.hashCode()
        result = 31 * result + caPkIndex.hashCode()
        result = 31 * result + rid.hashCode()
        result = 31 * result + (caPublicKey?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OfflineDataAuthenticationData(" +
                "processingData=$processingData, " +
                "issuerPKCertificate=$issuerCertificate, " +
                "issuerPKExponent=$issuerExponent, " +
                "issuerPKReminder=$issuerReminder, " +
                "iccPKCertificate=$iccCertificate, " +
                "iccPKExponent=$iccExponent, " +
                "caPkIndex=$caPkIndex, " +
                "rid=$rid, " +
                "caPublicKey=$caPublicKey)"
    }
}
