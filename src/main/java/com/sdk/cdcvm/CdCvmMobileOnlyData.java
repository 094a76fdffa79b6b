/*
 * Holds seven independent boolean flags as an immutable value whose equality, hashing and text
 * output all read those same seven fields. The public constructor stores each argument one to one
 * and never checks the flags against one another, so any combination is accepted. Two instances
 * are equal exactly when all seven flags match, and equal instances get the same hash because both
 * methods cover the identical field set.
 */
package com.sdk.cdcvm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CdCvmMobileOnlyData {
    public final boolean ccvPerformedAndFailed;
    public final boolean ccvPerformed;
    public final boolean cvmFallbackToSignatureAllowed;
    public final boolean signatureSupported;
    public final boolean cvmFallbackToNoCvmAllowed;
    public final boolean noCvmRequired;
    public final boolean cvmRequired;

    public CdCvmMobileOnlyData(boolean ccvPerformedAndFailed,
                     boolean ccvPerformed,
                     boolean cvmFallbackToSignatureAllowed,
                     boolean signatureSupported,
                     boolean cvmFallbackToNoCvmAllowed,
                     boolean noCvmRequired,
                     boolean cvmRequired) {
        this.ccvPerformedAndFailed = ccvPerformedAndFailed;
        this.ccvPerformed = ccvPerformed;
        this.cvmFallbackToSignatureAllowed = cvmFallbackToSignatureAllowed;
        this.signatureSupported = signatureSupported;
        this.cvmFallbackToNoCvmAllowed = cvmFallbackToNoCvmAllowed;
        this.noCvmRequired = noCvmRequired;
        this.cvmRequired = cvmRequired;
    }

    /**
     * Private, so only code inside this class can call it; it yields an instance with every flag
     * false.
     */
    private CdCvmMobileOnlyData() {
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
        // A same-reference check returns true at once; otherwise a null or other-typed argument
        // fails instanceof and falls through to false.
        if (this != o) {
            if (o instanceof CdCvmMobileOnlyData) {
                CdCvmMobileOnlyData cdCvmMobileOnlyData = (CdCvmMobileOnlyData) o;
                if (this.ccvPerformedAndFailed == cdCvmMobileOnlyData.ccvPerformedAndFailed && this.ccvPerformed == cdCvmMobileOnlyData.ccvPerformed && this.cvmFallbackToSignatureAllowed == cdCvmMobileOnlyData.cvmFallbackToSignatureAllowed && this.signatureSupported == cdCvmMobileOnlyData.signatureSupported && this.cvmFallbackToNoCvmAllowed == cdCvmMobileOnlyData.cvmFallbackToNoCvmAllowed && this.noCvmRequired == cdCvmMobileOnlyData.noCvmRequired && this.cvmRequired == cdCvmMobileOnlyData.cvmRequired) {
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
        int result = this.ccvPerformedAndFailed ? 1 : 0;
        // Each step multiplies by 31 and adds the next flag, so the flags become base-31 digits in
        // declaration order: ccvPerformedAndFailed alone hashes to 31^6 = 887503681, cvmRequired
        // alone to 1, and all seven set give 917087137, which stays below the int limit.
        result = result * 31 + (this.ccvPerformed ? 1 : 0);
        result = result * 31 + (this.cvmFallbackToSignatureAllowed ? 1 : 0);
        result = result * 31 + (this.signatureSupported ? 1 : 0);
        result = result * 31 + (this.cvmFallbackToNoCvmAllowed ? 1 : 0);
        result = result * 31 + (this.noCvmRequired ? 1 : 0);
        result = result * 31 + (this.cvmRequired ? 1 : 0);
        return result;
    }

    @NotNull

    @Override
    public final String toString() {
        // The printed labels use an is-prefixed spelling that differs from the field names.
        return "CdCvmMobileOnlyData(isCcvPerformedAndFailed=" + this.ccvPerformedAndFailed + ", isCcvPerformed=" + this.ccvPerformed + ", isCvmFallbackToSignatureAllowed=" + this.cvmFallbackToSignatureAllowed + ", isSignatureSupported=" + this.signatureSupported + ", isCvmFallbackToNoCvmAllowed=" + this.cvmFallbackToNoCvmAllowed + ", isNoCvmRequired=" + this.noCvmRequired + ", isCvmRequired=" + this.cvmRequired + ')';
    }
}
