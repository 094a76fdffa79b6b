/*
 * Holds the outcome of a READ RECORD command, either RecordData content or a ReadRecordError,
 * filled through setContent and setError. Success and execution-failure checks are delegated to
 * ApduResponse.Build, and clear passes on to the record data only when the response succeeded.
 */
package com.s.record;

import com.talrolio.mpos.sdk.card.apdu.base.ApduResponse;
import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.apdu.error.ReadRecordError;
import com.s.ds.Clearable;
import com.s.text.ToStringHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReadRecordResponse implements ApduResponse, Clearable {
   /**
    * Stays null until setContent runs, despite the annotation, so getRecordData can return null
    * before then.
    */
   @NotNull
   public RecordData build;
   @Nullable
   private ReadRecordError error;

   @NotNull
   public final RecordData getRecordData() {
      return this.build;
   }

   public final boolean isSuccessful() {
      return ApduResponse.Build.Build(this);
   }

   public final boolean isExecutionFailed() {
      return ApduResponse.Build.Dashboard(this);
   }

   public final void setContent(@Nullable Object content) {
      // A null value is accepted, but content that is not a RecordData throws ClassCastException.
      this.build = (RecordData)content;
   }

   public final void setError(@Nullable ApduError apduError) {
      // Only a ReadRecordError or null can be stored here; any other ApduError subtype fails the
      // cast.
      this.error = (ReadRecordError)apduError;
   }

   @Nullable
   public final ApduError getError() {
      return (ApduError)this.error;
   }

   @Nullable
   public final Object getContent() {
      return this.getRecordData();
   }

   @NotNull
   public final String toString() {
      return ToStringHelper.describe((Object)this);
   }

   public final void clear() {
      // The check means a failed response is never asked to clear record data it may not have.
      if (this.isSuccessful()) {
         this.getRecordData().clear();
      }

   }
}
