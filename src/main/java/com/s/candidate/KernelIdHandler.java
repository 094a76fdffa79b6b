/*
 * Works out which kernel identifier a selection candidate requests, and stores it hex-encoded in
 * context.requestedKernelId before forwarding. If no identifier results, the chain completes
 * instead. The bytes come from the directory entry's kernel identifier, the combination's
 * configured kernel ID, or a KernelIds lookup. The source depends on whether the entry has
 * content, its length, and the high bit of its first byte.
 */
package com.s.candidate;

import com.s.chain.Chain;
import com.s.chain.Handler;
import com.s.codec.HexDecoder;
import com.s.codec.HexEncoder;
import com.s.selection.SelectionContext;

import kotlin.collections.ArraysKt;

public final class KernelIdHandler
        implements Handler {
    public static int cachedSize;
    public static int tick;
    private byte cachedValue;
    private final int maxLength = 8;
    private final byte flagMask = -128;
    private final byte clearMask = (byte) ~-128;
    private final int minKeepLength = 3;
    private final int exactLen = 2;

    @Override
    public final void handle(Chain chain, Object value) {
        SelectionContext context = (SelectionContext) value;
        byte[] content = context.directoryEntry.kernelIdentifier.getContent();
        if (content == null) {
            content = new byte[0];
        }
        // Empty content yields a firstByte of 0, whose high bit is clear.
        Byte first = ArraysKt.firstOrNull(content);
        byte firstByte;
        if (first != null) {
            firstByte = first;
        } else {
            firstByte = 0;
        }
        // The configured kernel ID is used only when the entry has no identifier at all. If none
        // is configured either, content stays empty and the next branch falls back to KernelIds
        // for the application identifier.
        if (context.directoryEntry.kernelIdentifier.getContent() == null && context.combination.getKernelId().length() > 0) {
            String kernelId = context.combination.getKernelId();
            context.combination.getApplicationIdentifier();
            content = HexDecoder.decode(kernelId);
        } else if (content.length == 0 || content.length == exactLen || content.length > maxLength
                || ArraysKt.first(content) == cachedValue) {
            // Fall back to the kernel identifier registered for the configured application.
            content = KernelIds.INSTANCE.forAid(context.combination.getApplicationIdentifier()).kernelId;
        } else if (!hasFlag(firstByte)) {
            // Reached with the high bit of the first byte clear and a length of 1 or from 3 to 8.
            String adfName = context.adfName();
            if ((byte) (ArraysKt.first(content) & clearMask) == cachedValue) {
                content = KernelIds.INSTANCE.forAid(adfName).kernelId;
            }
        } else if (hasFlag(firstByte)) {
            // Reached with the high bit set and a length of 1 or from 3 to 8. A first byte whose
            // low seven bits equal cachedValue empties the result. A single-byte identifier fails
            // the minKeepLength check of 3 and is emptied as well.
            byte[] kept = (byte) (ArraysKt.first(content) & clearMask) == cachedValue ? new byte[0] : content;
            if (content.length >= minKeepLength) {
                content = kept;
            } else {
                content = new byte[0];
            }
        } else {
            content = new byte[0];
        }
        // An empty result from any branch stops here, so later handlers only see contexts that
        // have a requested kernel ID.
        if (content.length == 0) {
            chain.complete();
            return;
        }
        context.requestedKernelId = HexEncoder.encode(content);
        chain.forward(context);
    }

    /**
     * True when the top bit is set: 0x81 & 0x80 gives 0x80 (true), while 0x7F & 0x80 gives 0
     * (false).
     */
    private final boolean hasFlag(byte value) {
        byte mask = flagMask;
        return (byte) (value & mask) == mask;
    }

    // Returns the cached maximum heap size, only refreshed once every 9725583 calls.
    public static int readMaxMemory() {
        // Same counter-gated cache as the other handlers' helpers, with its own tick; call 0
        // samples maxMemory.
        int count = tick;
        int remainder = count % 9725583;
        tick = count + 1;
        if (remainder != 0) {
            return cachedSize;
        }
        return cachedSize = (int) Runtime.getRuntime().maxMemory();
    }
}
