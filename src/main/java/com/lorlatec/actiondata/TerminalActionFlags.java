/*
 * Holds an immutable snapshot of fourteen booleans for terminal action analysis, with value-based
 * equals, hashCode and toString. TerminalActionFlagsResolver fills it from the cryptogram
 * decision, the verification results and the terminal options. The action routers read its fields
 * to pick one outcome per step. It has no behaviour beyond the standard value methods, and every
 * field is final.
 */
package com.lorlatec.actiondata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TerminalActionFlags {
    public final boolean isAac;
    public final boolean pidLimitReached;
    public final boolean offlineDataAuthenticationWasNotPerformed;
    public final boolean cdaFailed;
    public final boolean isTc;
    public final boolean switchOtherInterfaceIfOdaFailed;
    public final boolean processOnlineIfCdaFailed;
    public final boolean serviceNotAllowed;
    public final boolean exceptionFileCard;
    public final boolean iccDataMissing;
    public final boolean applicationExpired;
    public final boolean declineIfExpired;
    public final boolean processOnlineIfCardExpired;
    public final boolean applicationNotEffectiveYet;

    /**
     * All fourteen parameters are plain booleans taken by position, so swapping two arguments
     * compiles silently and changes the routing. Callers must follow this exact order. Some
     * parameters are renamed when stored: requestedServiceNotAllowedForCardProduct becomes
     * serviceNotAllowed, cardAppearsOnTerminalExceptionFile becomes exceptionFileCard,
     * expiredApplication becomes applicationExpired, and declineIfCardExpired becomes
     * declineIfExpired.
     */
    public TerminalActionFlags(boolean isAAC, boolean pidLimitReached, boolean offlineDataAuthenticationWasNotPerformed, boolean cdaFailed, boolean isTc, boolean switchOtherInterfaceIfOdaFailed, boolean processOnlineIfCdaFailed, boolean requestedServiceNotAllowedForCardProduct, boolean cardAppearsOnTerminalExceptionFile, boolean iccDataMissing, boolean expiredApplication, boolean declineIfCardExpired, boolean processOnlineIfCardExpired, boolean applicationNotEffectiveYet) {
        this.isAac = isAAC;
        this.pidLimitReached = pidLimitReached;
        this.offlineDataAuthenticationWasNotPerformed = offlineDataAuthenticationWasNotPerformed;
        this.cdaFailed = cdaFailed;
        this.isTc = isTc;
        this.switchOtherInterfaceIfOdaFailed = switchOtherInterfaceIfOdaFailed;
        this.processOnlineIfCdaFailed = processOnlineIfCdaFailed;
        this.serviceNotAllowed = requestedServiceNotAllowedForCardProduct;
        this.exceptionFileCard = cardAppearsOnTerminalExceptionFile;
        this.iccDataMissing = iccDataMissing;
        this.applicationExpired = expiredApplication;
        this.declineIfExpired = declineIfCardExpired;
        this.processOnlineIfCardExpired = processOnlineIfCardExpired;
        this.applicationNotEffectiveYet = applicationNotEffectiveYet;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        // The same reference returns true at once. A null argument or one of another type fails
        // the instanceof test and returns false. Otherwise all fourteen fields must be pairwise
        // equal.
        if (this != other) {
            if (other instanceof TerminalActionFlags) {
                TerminalActionFlags flags = (TerminalActionFlags) other;
                if (this.isAac == flags.isAac && this.pidLimitReached == flags.pidLimitReached && this.offlineDataAuthenticationWasNotPerformed == flags.offlineDataAuthenticationWasNotPerformed && this.cdaFailed == flags.cdaFailed && this.isTc == flags.isTc && this.switchOtherInterfaceIfOdaFailed == flags.switchOtherInterfaceIfOdaFailed && this.processOnlineIfCdaFailed == flags.processOnlineIfCdaFailed && this.serviceNotAllowed == flags.serviceNotAllowed && this.exceptionFileCard == flags.exceptionFileCard && this.iccDataMissing == flags.iccDataMissing && this.applicationExpired == flags.applicationExpired && this.declineIfExpired == flags.declineIfExpired && this.processOnlineIfCardExpired == flags.processOnlineIfCardExpired && this.applicationNotEffectiveYet == flags.applicationNotEffectiveYet) {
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
        // Each flag adds 1 or 0, and the running value is multiplied by 31 before the next flag is
        // added, so field order matters. For example, all flags false gives 0. Only
        // applicationNotEffectiveYet true gives 1. Only processOnlineIfCardExpired and
        // applicationNotEffectiveYet true gives 1*31+1 = 32. A true flag early in the chain is
        // multiplied by 31 up to thirteen times and wraps in int arithmetic; that is harmless for
        // hashing.
        int result = this.isAac ? 1 : 0;
        result = result * 31 + (this.pidLimitReached ? 1 : 0);
        result = result * 31 + (this.offlineDataAuthenticationWasNotPerformed ? 1 : 0);
        result = result * 31 + (this.cdaFailed ? 1 : 0);
        result = result * 31 + (this.isTc ? 1 : 0);
        result = result * 31 + (this.switchOtherInterfaceIfOdaFailed ? 1 : 0);
        result = result * 31 + (this.processOnlineIfCdaFailed ? 1 : 0);
        result = result * 31 + (this.serviceNotAllowed ? 1 : 0);
        result = result * 31 + (this.exceptionFileCard ? 1 : 0);
        result = result * 31 + (this.iccDataMissing ? 1 : 0);
        result = result * 31 + (this.applicationExpired ? 1 : 0);
        result = result * 31 + (this.declineIfExpired ? 1 : 0);
        result = result * 31 + (this.processOnlineIfCardExpired ? 1 : 0);
        return result * 31 + (this.applicationNotEffectiveYet ? 1 : 0);
    }

    @Override
    @NotNull
    public final String toString() {
        // The labels use the type name TerminalActionAnalysisData and the constructor parameter
        // names, not the field names. For example, serviceNotAllowed prints as
        // requestedServiceNotAllowedForCardProduct, so search log output by these labels.
        return "TerminalActionAnalysisData(isAAC=" + this.isAac + ", pidLimitReached=" + this.pidLimitReached + ", offlineDataAuthenticationWasNotPerformed=" + this.offlineDataAuthenticationWasNotPerformed + ", cdaFailed=" + this.cdaFailed + ", isTc=" + this.isTc + ", switchOtherInterfaceIfOdaFailed=" + this.switchOtherInterfaceIfOdaFailed + ", processOnlineIfCdaFailed=" + this.processOnlineIfCdaFailed + ", requestedServiceNotAllowedForCardProduct=" + this.serviceNotAllowed + ", cardAppearsOnTerminalExceptionFile=" + this.exceptionFileCard + ", iccDataMissing=" + this.iccDataMissing + ", expiredApplication=" + this.applicationExpired + ", declineIfCardExpired=" + this.declineIfExpired + ", processOnlineIfCardExpired=" + this.processOnlineIfCardExpired + ", applicationNotEffectiveYet=" + this.applicationNotEffectiveYet + ")";
    }
}
