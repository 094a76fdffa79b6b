/*
 * Holds a byte array and wipes it on clear.
 */
package com.app.payload;

import com.app.bytes.ByteArrays;
import com.s.ds.Clearable;

import org.jetbrains.annotations.NotNull;

public final class BytePayload implements Clearable {
   @NotNull
   public final byte[] bytes;

   public BytePayload(@NotNull byte[] payload) {
      // The caller's array is kept, not copied, so clear also wipes it for the caller.
      this.bytes = payload;
   }

   @Override
   public final void clear() {
      ByteArrays.wipe(this.bytes);
   }
}
