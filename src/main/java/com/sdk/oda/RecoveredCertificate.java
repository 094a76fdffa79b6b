/*
 * Splits a recovered certificate into fields read in order: header, version, a key field whose
 * length the caller passes as accessoryTypes, a 2-byte length and a 3-byte tag. Four single bytes,
 * a variable body, a 20-byte digest and a 1-byte checksum follow. The body is whatever lies
 * between the fixed prefix and the last 21 bytes, and accessoryBytes is the body cut to the count
 * given by the type byte. Through RecoveredData it exposes the header, version and checksum bytes
 * for frame checks.
 */
package com.sdk.oda;

import com.sdk.bytes.ByteReader;
import com.sdk.util.Bytes;
import com.sdk.util.Hex;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

public final class RecoveredCertificate implements RecoveredData {
    private final ByteReader         reader;
    private final AtomicInteger      cursor;
    private final byte[]             input;
    @NotNull
    public final byte[]             header;
    @NotNull
    public final byte[]             versionBytes;
    @NotNull
    public final byte[]             keyBytes;
    @NotNull
    public final byte[]             lengthBytes;
    @NotNull
    public final byte[]             tagBytes;
    @NotNull
    public final byte[]             flagBytes;
    @NotNull
    public final byte[]             seedBytes;
    @NotNull
    public final byte[]             typeBytes;
    @NotNull
    public final byte[]             counterBytes;
    @NotNull
    public final byte[]             bodyBytes;
    @NotNull
    public final byte[]             accessoryBytes;
    @NotNull
    public final byte[]             digest;
    @NotNull
    public final byte[]             checksumBytes;

    public RecoveredCertificate(@NotNull byte[] inputArray, @NotNull ByteReader reader, int accessoryTypes) {
        this.input = inputArray;
        this.reader = reader;
        this.cursor = new AtomicInteger(0);
        this.header = this.readBytes(1);
        this.versionBytes = this.readBytes(1);
        this.keyBytes = this.readBytes(accessoryTypes);
        this.lengthBytes = this.readBytes(2);
        this.tagBytes = this.readBytes(3);
        this.flagBytes = this.readBytes(1);
        this.seedBytes = this.readBytes(1);
        this.typeBytes = this.readBytes(1);
        this.counterBytes = this.readBytes(1);
        // With accessoryTypes 4 the prefix is 15 bytes, so a 100-byte input gives a 64-byte body
        // at 15..79, then the digest at 79..99 and the checksum at 99..100.
        this.bodyBytes = this.readBytes(inputArray.length - (this.cursor.get() + 21));
        int realTypes = Bytes.toInt(ArraysKt.first(this.typeBytes));
        // If Bytes.toInt of the type byte gives 32 and the body is 64 bytes, only the first 32 are
        // kept; a body no longer than that count is used whole.
        this.accessoryBytes = this.bodyBytes.length > realTypes?ArraysKt.copyOfRange(this.bodyBytes, 0, realTypes): this.bodyBytes;
        // These reads follow the body, so they land on the last 21 bytes whatever the accessory
        // cut kept.
        this.digest = this.readBytes(20);
        this.checksumBytes = this.readBytes(1);
    }
    
    @Override
    @NotNull
    public final byte[] headerByte() { return this.header;}
    
    /**
     * The version byte serves as the payload that FrameMatcher compares with its constructor byte.
     */
    @Override
    @NotNull
    public final byte[] payload() { return this.versionBytes;}
    
    @Override
    @NotNull
    public final byte[] trailerByte() { return this.checksumBytes;}
    
    private final byte[] readBytes(int index) {
        return this.reader.copyRange(this.input, this.cursor.getAndAdd(index), this.cursor.get());}
    
    @Override
    @NotNull
    public final String toString() { return Hex.toHex(this.input);}
}
