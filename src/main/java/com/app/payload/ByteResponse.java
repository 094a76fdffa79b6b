/*
 * APDU response whose content is a BytePayload, with an optional error. Success means no error and
 * a payload present, and clear wipes the payload bytes.
 */
package com.app.payload;

import com.s.ds.Clearable;
import com.s.util.JsonUtil;
import com.talrolio.mpos.sdk.card.apdu.base.ApduResponse;
import com.talrolio.mpos.sdk.card.apdu.error.ApduError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ByteResponse implements ApduResponse, Clearable {
   /**
    * Null until setContent; getPayload returns it without a check.
    */
   public BytePayload payload;
   @Nullable
   private ApduError apduError;

   @Override
   public final Object getContent() {
      return this.getPayload();
   }

   @Override
   public final void setContent(Object content) {
      // Content that is not a BytePayload throws ClassCastException here; null is accepted.
      this.payload = (BytePayload) content;
   }

   @NotNull
   public final BytePayload getPayload() {
      return this.payload;
   }

   @Override
   public final boolean isExecutionFailed() {
      return ApduResponse.Build.Dashboard(this);
   }

   @Override
   public final boolean isSuccessful() {
      // A response that has a payload but also has an error set still counts as unsuccessful.
      return this.getError() == null && this.payload != null;
   }

   @Override
   @Nullable
   public final ApduError getError() {
      return this.apduError;
   }

   @Override
   public final void setError(@Nullable ApduError error) {
      this.apduError = error;
   }

   @Override
   @NotNull
   public final String toString() {
      return JsonUtil.toJson2(this);
   }

   @Override
   public final void clear() {
      // Before any content is set, clear does nothing.
      if (this.payload != null) {
         this.getPayload().clear();
      }
   }
}
