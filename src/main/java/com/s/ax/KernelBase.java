/*
 * Base for TLV-matching steps that carry one matcher, fixed at construction, and wrap it with the
 * subclass's kernel name each time a step is created. The public constructor works out that
 * matcher from a range, a given matcher and a bit mask, then passes it to the private constructor
 * that stores it.
 */
package com.s.ax;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class KernelBase<InputData> extends com.s.ax.TlvMatchStep<InputData> {
    private final com.s.ds.Matcher<Tlv> billingStep;

    // Default-argument constructor: bit 0 of the mask drops the range,
    // bit 1 builds the matcher from the range instead of using the given one.
    public KernelBase(
            IntRange smartTapOptions,
            com.s.ds.Matcher billingStep,
            int apdu11
    ) {
        // Worked cases: a mask of 0 or 1 keeps the given billingStep because bit 1 is clear; a
        // mask of 2 builds a RangeMatcher from smartTapOptions, or gives null when that range is
        // null; a mask of 3 gives null because the range is dropped first.
        this(
            (apdu11 & 2) != 0
                ? (
                    ((apdu11 & 1) != 0 ? null : smartTapOptions) != null
                        ? new com.s.ah.RangeMatcher(
                                (apdu11 & 1) != 0 ? null : smartTapOptions
                            )
                        : null
                )
                : billingStep
        );
    }

    private KernelBase(@Nullable com.s.ds.Matcher<Tlv> billingStep) {
        this.billingStep = billingStep;
    }

    @NotNull
    @Override
    protected final com.s.ds.Matcher<Tlv> createStep() {
        // A new NamedMatcher is built on every call, and the stored matcher may be null, for
        // example after a mask of 3.
        return new com.s.ah.NamedMatcher(
            billingStep,
            kernelName()
        );
    }

    public static int cachedUid = 0;
    public static int uidCounter = 0;

    // Reads the process uid only once every 7579284 calls.
    public static int currentUid() {
        int counter = uidCounter;
        uidCounter = counter + 1;
        // With the counter starting at 0, the first call reads the uid and the next 7579283 calls
        // return the cached value.
        if (counter % 7579284 != 0) return cachedUid;
        int uid = android.os.Process.myUid();
        cachedUid = uid;
        return uid;
    }
}
