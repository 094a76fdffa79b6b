/*
 * Wraps a ByteFlags value so callers can toggle one bit, then encode or clear it through the
 * ByteEncodable interface.
 */
package com.sdk.checks2;

import com.sdk.bytes.ByteFlags;
import com.sdk.data.ByteEncodable;

import org.jetbrains.annotations.NotNull;

public final class StatusByte implements ByteEncodable {
    ByteFlags                   builder;
    final int                   capacity;
    
    public StatusByte() {
        this.builder = new ByteFlags(null, 1, null);
        this.capacity = 31;
    }
    
    /**
     * Only the EIGHTH bit position is touched; the other bits keep whatever ByteFlags holds until
     * clear resets them.
     */
    public final void setFlag(boolean value) {
        this.builder.setBit(ByteFlags.ByteInfoType.EIGHTH, value);
    }
    
    @Override
    @NotNull
    public final byte[] toByteArray() { return this.builder.toByteArray();}
    
    @Override
    public final void clear() { this.builder.reset();}
}
