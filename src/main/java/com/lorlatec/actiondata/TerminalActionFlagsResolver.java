/*
 * Builds TerminalActionFlags from the kernel's processing data: the cryptogram decision, the
 * terminal verification results and the terminal options. It also keeps static call-count state
 * for cachedStartUptime, which rereads the process start uptime on a fixed call interval.
 */
package com.lorlatec.actiondata;

import com.lorlatec.bits.FlagByte;
import com.lorlatec.cryptogram.CryptogramDecision;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Resolver;
import com.lorlatec.options.TerminalOptions;
import com.lorlatec.verification.TerminalVerificationResults;

public final class TerminalActionFlagsResolver implements Resolver {
    /**
     * These statics are shared by every instance and are touched only by cachedStartUptime.
     */
    public static int callCount;
    public static int startUptime;

    @Override
    public final Object resolve(KernelContext terminal) {
        CryptogramDecision decision = terminal.processingData().and();
        TerminalVerificationResults results = terminal.processingData().Terminal();
        TerminalOptions options = terminal.processingData().SDKs();
        // Arguments must stay in constructor order. The options flags byte supplies SIXTH,
        // SEVENTH, THIRD and FOURTH for the interface-switch, online-if-CDA-failed,
        // decline-if-expired and online-if-expired flags. The results byte2 supplies FIFTH,
        // SEVENTH and SIXTH for service-not-allowed, expired and not-yet-effective. The results
        // byte1 SIXTH supplies ICC-data-missing.
        return new TerminalActionFlags(decision.isAac, options.pidLimitReached(), results.offlineDataAuthenticationNotPerformed(), results.cdaFailed(), decision.isTc,
                options.flags.isSet(FlagByte.Bit.SIXTH), options.flags.isSet(FlagByte.Bit.SEVENTH),
                results.byte2.isSet(FlagByte.Bit.FIFTH), results.cardOnExceptionFile(), results.byte1.isSet(FlagByte.Bit.SIXTH),
                results.byte2.isSet(FlagByte.Bit.SEVENTH), options.flags.isSet(FlagByte.Bit.THIRD), options.flags.isSet(FlagByte.Bit.FOURTH),
                results.byte2.isSet(FlagByte.Bit.SIXTH));
    }

    // Reads the process start uptime again once every 8605009 calls; otherwise returns the cached value.
    public static int cachedStartUptime() {
        int count = callCount;
        // On the first call the count is 0, so the remainder is 0 and the uptime is read. Calls
        // with counts 1 through 8605008 return the cached value, and the call with count 8605009
        // reads it again.
        int remainder = count % 8605009;
        callCount = count + 1;
        if (remainder != 0) {
            return startUptime;
        }
        // The long uptime is cast to int, which keeps only its low 32 bits.
        return startUptime = (int) android.os.Process.getStartUptimeMillis();
    }
}
