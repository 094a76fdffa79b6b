/*
 * Collects byte arrays as a list of chunks and joins them into one array only when build is
 * called, sizing the result from a running total kept next to the list. Every append returns the
 * builder for chaining, and null inputs are skipped. Chunks are stored by reference, so changing
 * an appended array before build changes the output. clear empties both the list and the total, so
 * the builder can be reused.
 */
package com.s.buffer;

import com.s.bytes.ByteArrayConvertible;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ByteArrayBuilder implements com.s.ds.Clearable {
    private final List<byte[]> chunks = new ArrayList<>();
    private int totalLength;

    @NotNull
    public final ByteArrayBuilder append(@Nullable byte[] bytes) {
        if (bytes != null) {
            chunks.add(bytes);
            // The total must change together with chunks, because build allocates exactly
            // totalLength bytes before copying.
            totalLength += bytes.length;
        }
        return this;
    }

    @NotNull
    public final ByteArrayBuilder appendAll(@NotNull ByteArrayBuilder other) {
        // Adds the other builder's chunk references and its total; the other builder itself is not
        // modified.
        chunks.addAll(other.chunks);
        totalLength += other.totalLength;
        return this;
    }

    @NotNull
    public final ByteArrayBuilder append(@Nullable ByteArrayConvertible item) {
        return append(item != null ? item.toByteArray() : null);
    }

    @NotNull
    public final ByteArrayBuilder append(@Nullable Byte value) {
        if (value != null) {
            return append(new byte[]{value});
        }
        return this;
    }

    @NotNull
    public final ByteArrayBuilder appendAll(@NotNull List<? extends ByteArrayConvertible> list) {
        for (ByteArrayConvertible item : list) {
            append(item.toByteArray());
        }
        return this;
    }

    @NotNull
    public final byte[] build() {
        // Example: chunks of length 2 and 3 give a 5-byte result, copied at offsets 0 and 2.
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }

    @Override
    public void clear() {
        chunks.clear();
        totalLength = 0;
    }
}
