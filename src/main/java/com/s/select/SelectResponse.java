/*
 * Holds the outcome of a SELECT command, either ApplicationSelection data or a SelectApduError,
 * filled through setContent and setError. Unlike ReadRecordResponse, it computes success locally
 * and delegates only the execution-failure check to ApduResponse.Build.
 */
package com.s.select;

import com.talrolio.mpos.sdk.card.apdu.base.ApduResponse;
import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.apdu.error.SelectApduError;
import com.s.text.ToStringHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectResponse implements ApduResponse {
   /**
    * Null until setContent is called, despite the annotation.
    */
   @NotNull
   public ApplicationSelection data;
   @Nullable
   private SelectApduError error;

   public final void setContent(@Nullable Object content) {
      this.data = (ApplicationSelection)content;
   }

   @NotNull
   public final ApplicationSelection getData() {
      return this.data;
   }

   public final boolean isSuccessful() {
      // Both fields are checked: a response with neither data nor error counts as unsuccessful,
      // and so does one with data and an error.
      return this.error == null && this.data != null;
   }

   public final boolean isExecutionFailed() {
      return ApduResponse.Build.Dashboard(this);
   }

   public final void setError(@Nullable ApduError apduError) {
      // Other ApduError subtypes fail the cast here; null clears the error.
      this.error = (SelectApduError)apduError;
   }

   @Nullable
   public final ApduError getError() {
      return (ApduError)this.error;
   }

   @Nullable
   public final Object getContent() {
      return this.getData();
   }

   @NotNull
   public final String toString() {
      return ToStringHelper.describe((Object)this);
   }
}
