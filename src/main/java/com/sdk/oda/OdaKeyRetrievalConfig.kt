/*
 * Holds the inputs for one public-key recovery by PublicKeyRetriever, with value semantics.
 * Equality, hashing and toString treat the two byte arrays by content, and the TLVs and validator
 * through their own methods.
 */
package com.sdk.oda

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.sdk.validation.RecoveredDataValidator

class OdaKeyRetrievalConfig(
    val key: ByteArray,
    val certificate: Tlv,
    val exponentForDataRecovering: Tlv,
    val exponentForHash: Tlv,
    val reminder: Tlv,
    val panTrack2: ByteArray,
    val panLength: Int,
    val validator: RecoveredDataValidator
) {

    /**
     * Comparing ByteArrays with == checks references, so key and panTrack2 use contentEquals. The
     * validator counts only through its own equals.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is OdaKeyRetrievalConfig &&
                key.contentEquals(other.key) &&
                certificate == other.certificate &&
                exponentForDataRecovering == other.exponentForDataRecovering &&
                exponentForHash == other.exponentForHash &&
                reminder == other.reminder &&
                panTrack2.contentEquals(other.panTrack2) &&
                panLength == other.panLength &&
                validator == other.validator
    }

    /**
     * Mirrors equals and hashes the arrays by content, so equal configs hash alike.
     */
    override fun hashCode(): Int {
        var result = key.contentHashCode()
        result = 31 * result + certificate.hashCode()
        result = 31 * result + exponentForDataRecovering.hashCode()
        result = 31 * result + exponentForHash.hashCode()
        result = 31 * result + reminder.hashCode()
        result = 31 * result + panTrack2.contentHashCode()
        result = 31 * result + panLength.hashCode()
        result = 31 * result + validator.hashCode()
        return result
    }

    /**
     * Array fields print their bytes through contentToString. The two exponents carry the longer
     * labels shown here.
     */
    override fun toString(): String {
        return "OdaKeyRetrievalConfig(key=${key.contentToString()}, " +
                "certificate=$certificate, " +
                "exponentUsedInDataRecovering=$exponentForDataRecovering, " +
                "exponentUsedInHash=$exponentForHash, " +
                "reminder=$reminder, " +
                "panTrack2=${panTrack2.contentToString()}, " +
                "panLength=$panLength, " +
                "validator=$validator)"
    }
}
