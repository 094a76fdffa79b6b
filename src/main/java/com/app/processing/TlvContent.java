/*
 * Wraps a list of TLV entries; clear calls clear on each entry, and toString shows the list.
 */
package com.app.processing;

import com.s.ds.Clearable;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TlvContent implements Clearable {
   @NotNull
   public final List<Tlv> tlvs;

   public TlvContent(@NotNull List<Tlv> tlvs) {
      // Keeps the given list itself, so later changes to that list show up here.
      this.tlvs = tlvs;
   }

   @Override
   @NotNull
   public final String toString() {
      return this.tlvs.toString();
   }

   @Override
   public final void clear() {
      for (Tlv tlv : this.tlvs) {
         tlv.clear();
      }
   }
}
