/*
 * Bundles seven boolean flags into an immutable value whose equals, hashCode and toString all read
 * the same seven fields. The public constructor stores its arguments as given with no
 * cross-checks, so combinations such as a required signature with signatures unsupported are kept
 * unchanged. Equal instances share a hash because both methods cover the identical field set.
 */
package com.sdk.signaturecvm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SignatureAndNoCvmData {
    public final boolean signatureRequired;
    public final boolean signatureSupported;
    public final boolean cvmFallbackToSignatureAllowed;
    public final boolean cdCvmSupported;
    public final boolean cvmFallbackToNoCvmAllowed;
    public final boolean noCvmRequired;
    public final boolean cdCvmPerformed;

    public SignatureAndNoCvmData(boolean signatureRequired,
                   boolean signatureSupported,
                   boolean cvmFallbackToSignatureAllowed,
                   boolean cdCvmSupported,
                   boolean cvmFallbackToNoCvmAllowed,
                   boolean noCvmRequired,
                   boolean cdCvmPerformed) {
        this.signatureRequired = signatureRequired;
        this.signatureSupported = signatureSupported;
        this.cvmFallbackToSignatureAllowed = cvmFallbackToSignatureAllowed;
        this.cdCvmSupported = cdCvmSupported;
        this.cvmFallbackToNoCvmAllowed = cvmFallbackToNoCvmAllowed;
        this.noCvmRequired = noCvmRequired;
        this.cdCvmPerformed = cdCvmPerformed;
    }

    /**
     * Reachable only from inside the class; delegates with every flag false.
     */
    private SignatureAndNoCvmData() {
        this(false,
                false,
                false,
                false,
                false,
                false,
                false);
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        // Identity returns true at once; for any other object all seven flags must match, and null
        // or a different type returns false.
        if (this != o) {
            if (o instanceof SignatureAndNoCvmData) {
                SignatureAndNoCvmData signatureAndNoCvmData = (SignatureAndNoCvmData) o;
                if (this.signatureRequired == signatureAndNoCvmData.signatureRequired && this.signatureSupported == signatureAndNoCvmData.signatureSupported && this.cvmFallbackToSignatureAllowed == signatureAndNoCvmData.cvmFallbackToSignatureAllowed && this.cdCvmSupported == signatureAndNoCvmData.cdCvmSupported && this.cvmFallbackToNoCvmAllowed == signatureAndNoCvmData.cvmFallbackToNoCvmAllowed && this.noCvmRequired == signatureAndNoCvmData.noCvmRequired && this.cdCvmPerformed == signatureAndNoCvmData.cdCvmPerformed) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }


    @Override

    public final int hashCode() {
        // Each flag contributes 1 when set and 0 otherwise.
        int result = this.signatureRequired ? 1 : 0;
        // Each step multiplies by 31 and adds the next flag, giving base-31 digits in declaration
        // order: signatureRequired alone hashes to 887503681, cdCvmPerformed alone to 1,
        // signatureSupported plus noCvmRequired to 28629151 + 31 = 28629182, and the maximum of
        // 917087137 never overflows.
        result = result * 31 + (this.signatureSupported ? 1 : 0);
        result = result * 31 + (this.cvmFallbackToSignatureAllowed ? 1 : 0);
        result = result * 31 + (this.cdCvmSupported ? 1 : 0);
        result = result * 31 + (this.cvmFallbackToNoCvmAllowed ? 1 : 0);
        result = result * 31 + (this.noCvmRequired ? 1 : 0);
        result = result * 31 + (this.cdCvmPerformed ? 1 : 0);
        return result;
    }

    @NotNull

    @Override
    public final String toString() {
        // The is-prefixed labels do not match the field names, so log searches need the printed
        // spelling.
        return "SignatureAndNoCvmData(isSignatureRequired=" + this.signatureRequired + ", isSignatureSupported=" + this.signatureSupported + ", isCvmFallbackToSignatureAllowed=" + this.cvmFallbackToSignatureAllowed + ", isCdCvmSupported=" + this.cdCvmSupported + ", isCvmFallbackToNoCvmAllowed=" + this.cvmFallbackToNoCvmAllowed + ", isNoCvmRequired=" + this.noCvmRequired + ", isCdCvmPerformed=" + this.cdCvmPerformed + ')';
    }
}
