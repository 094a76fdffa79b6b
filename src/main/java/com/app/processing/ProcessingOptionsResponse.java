/*
 * APDU response whose content is a TlvContent of TLV entries and whose error must be a
 * GetProcessingOptionsError. Success needs both no error and content present, and clear wipes
 * every TLV. The static nextToken keeps a call counter and refreshes a cached value from the
 * process start uptime.
 */
package com.app.processing;

import com.s.ds.Clearable;
import com.s.util.JsonUtil;
import com.talrolio.mpos.sdk.card.apdu.base.ApduResponse;
import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.apdu.error.GetProcessingOptionsError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProcessingOptionsResponse implements ApduResponse, Clearable {
   public static int callCount;
   public static int cachedValue;
   public TlvContent tlvContent;
   @Nullable
   public GetProcessingOptionsError processingError;

   // Reads the process start time only once every 7715977 calls
   public static int nextToken() {
      int count = callCount;
      // Call 0 reads the uptime, calls 1 to 7715976 return that cached value, and call 7715977
      // reads it again.
      int remainder = count % 7715977;
      callCount = count + 1;
      if (remainder != 0) {
         return cachedValue;
      }
      // The long millisecond value is narrowed to int by keeping its low 32 bits.
      return cachedValue = (int) android.os.Process.getStartUptimeMillis();
   }

   @Override
   public final Object getContent() {
      return this.getTlvContent();
   }

   @Override
   public final void setContent(Object content) {
      this.tlvContent = (TlvContent) content;
   }

   @NotNull
   public final TlvContent getTlvContent() {
      return this.tlvContent;
   }

   @Override
   public final boolean isExecutionFailed() {
      return ApduResponse.Build.Dashboard(this);
   }

   @Override
   public final boolean isSuccessful() {
      return this.processingError == null && this.tlvContent != null;
   }

   @Override
   public final ApduError getError() {
      return this.processingError;
   }

   @Override
   public final void setError(ApduError error) {
      // An error of any other ApduError type throws ClassCastException; null clears the error.
      this.processingError = (GetProcessingOptionsError) error;
   }

   @Override
   @NotNull
   public final String toString() {
      return JsonUtil.toJson2(this);
   }

   @Override
   public final void clear() {
      if (this.tlvContent != null) {
         this.getTlvContent().clear();
      }
   }
}
