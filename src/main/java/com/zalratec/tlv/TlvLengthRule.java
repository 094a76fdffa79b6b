/*
 * A TLV rule that matches when the object, cast to Tlv, has a length inside the given IntRange. It
 * also has a static helper that caches the process uid.
 */
package com.zalratec.tlv;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.zalratec.rules.Rule;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;

public final class TlvLengthRule implements Rule {
    private final IntRange lengthRange;
    
    public static int callCount = 0;
    public static int cachedUid;
    
    @Override
    public boolean matches(Object obj){
        Tlv tlv = (Tlv) obj;
        // Both ends of an IntRange are inclusive: 1..4 accepts lengths 1 and 4 but not 0 or 5. A
        // non-Tlv argument throws ClassCastException.
        return this.lengthRange.contains(tlv.getLength());
    }
    
    public TlvLengthRule(@NotNull IntRange intRange) {
        this.lengthRange = intRange;
    }
    
    // Reads the process uid again only once every 5058130 calls.
    public static int cacheUid() { final int n = callCount % 5058130; callCount++; if (n != 0) return cachedUid; return cachedUid = android.os.Process.myUid(); }
}
