/*
 * Splits one byte array into consecutive fields by moving a shared cursor forward. The fields are
 * a one-byte length, a body of that length, one more byte, an 8-byte id and a 20-byte digest,
 * followed by 20 accessory bytes only when withAccessories is set. Every field is read in the
 * constructor, so the order of the assignments there fixes the layout.
 */
package com.sdk.cda;

import com.sdk.bytes.ByteReader;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;

public final class DynamicApplicationData {
    private final ByteReader           reader;
    @NotNull
    final byte[]                       data;
    private final boolean              withAccessories;
    private final int                  headerLength;
    private final int                  versionLength;
    @NotNull
    private final byte[]               first;
    @NotNull
    final byte[]                       id;
    @NotNull
    final byte[]                       version;
    final int                          firstByte;
    private final int                  idLength;
    @NotNull
    private final byte[]               body;
    final IntRange                     range;
    private final int                  typeLength;
    private final int                  digestLength;
    private final int                  accessoryLength;
    @NotNull
    final byte[]                       digest;
    @NotNull
    final byte[]                       accessoryBytes;
    /**
     * Start of the next unread byte; readBytes moves it forward, so each read begins where the
     * previous one ended.
     */
    private final AtomicInteger        offset;

    public DynamicApplicationData(@NotNull byte[] data, boolean withAccessories, @NotNull ByteReader reader) {
        this.data = data;
        this.withAccessories = withAccessories;
        this.reader = reader;
        this.headerLength = 20;
        this.idLength = 8;
        this.typeLength = 1;
        this.range = new IntRange(2, 8);
        this.versionLength = 1;
        this.digestLength = 20;
        // When enabled, the accessory block reuses the 20-byte header length; otherwise it has
        // zero length.
        this.accessoryLength = this.withAccessories? this.headerLength: 0;
        this.offset = new AtomicInteger(0);
        this.first = this.readBytes(this.versionLength);
        this.firstByte = ArraysKt.first(this.first);
        // The body length comes from the first byte. For example, a first byte of 4 puts the body
        // at 1..5, the next byte at 5..6, the id at 6..14 and the digest at 14..34.
        this.body = this.readBytes(this.firstByte);
        this.version = this.readBytes(this.typeLength);
        this.id = this.readBytes(this.idLength);
        this.digest = this.readBytes(this.digestLength);
        this.accessoryBytes = this.withAccessories? this.readBytes(this.accessoryLength): new byte[0];
    }

    /**
     * getAndAdd returns the old cursor as the range start, then get returns the advanced cursor as
     * the end, so a call with 8 at cursor 6 asks copyRange for 6..14.
     */
    private final byte[] readBytes(int index) { return this.reader.copyRange(this.data,
            this.offset.getAndAdd(index), this.offset.get());}
}
