/*
 * Splits FCI issuer discretionary data into a SelectFciIssuerData holding three parts: the log
 * entry TLV, the form factor identifier TLV, and the TLVs that follow the form factor, or the log
 * entry when the form factor is empty. startUptime shares two static fields across all callers and
 * refreshes a cached process start time on a fixed call interval.
 */
package com.s.application;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.model.SelectFciIssuerData;
import com.s.parser.TlvParser;
import com.s.tlv.TlvReader;

import java.util.List;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

public final class SelectFciIssuerDataParser extends TlvParser {
   public static int seed;
   public static int callCount;

   @Override
   @NotNull
   public Object parseContent(@NotNull byte[] tlvData) {

      String[] tags = new String[1];
      Dashboard tag = Dashboard.LOG_ENTRY;
      tags[0] = tag.Billing();
      byte[] data = tlvData;
      List<Tlv> logEntryTlvs = TlvReader.filter(data, tags);

      List<Tlv> tlvs = logEntryTlvs;
      Tlv logEntry = TlvParser.findTlv(tlvs, tag.Billing());

      tags = new String[1];
      tag = Dashboard.FORM_FACTOR_IDENTIFIER;
      tags[0] = tag.Billing();
      data = tlvData;
      List<Tlv> formFactorTlvs = TlvReader.filter(data, tags);

      // Extract FORM_FACTOR_IDENTIFIER TLV
      Tlv formFactor = TlvParser.findTlv(formFactorTlvs, tag.Billing());

      int offset;
      // The cut point follows the form factor when it has content and otherwise falls back to the
      // log entry.
      if (formFactor.getLength() != 0) {
         offset = endIndex(formFactor);
      } else {
         offset = endIndex(logEntry);
      }

      data = tlvData;

      // Keep the bytes after the last entry found
      data = ArraysKt.copyOfRange(data, offset, tlvData.length);

      tags = new String[0];

      // Parse the remaining bytes without a tag filter
      List<Tlv> remainingTlvs = TlvReader.filter(data, tags);

      return new SelectFciIssuerData(logEntry, formFactor, remainingTlvs);
   }

   /**
    * An empty TLV yields 0, so when both tags are empty the whole input is parsed again from the
    * start.
    */
   private static int endIndex(Tlv tlv) {
      if (tlv.getLength() != 0) {
         return tlv.getLastByteIndex();
      }
      return tlv.getLength();
   }

   // Refreshes the cached process start uptime once every 6766796 calls
   public static int startUptime() {
      // Example: the first call sees count 0 and remainder 0, so it reads the uptime; calls 2
      // through 6766796 return the cached seed; call 6766797 reads it again.
      int count = callCount;
      int remainder = count % 6766796;
      callCount = count + 1;
      if (remainder != 0) {
         return seed;
      }
      return seed = (int) android.os.Process.getStartUptimeMillis();
   }
}
