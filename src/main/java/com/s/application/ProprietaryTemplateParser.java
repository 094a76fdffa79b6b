/*
 * Parses the proprietary template of an application SELECT response into a
 * ProprietaryTemplateDataSelect. parseContent filters the raw TLV bytes down to seven tags and
 * pulls each one out with findTlv. It combines the label with its priority indicator and passes
 * the remaining tags through as Tlv objects. It hands the issuer discretionary data bytes to the
 * inherited parseNested, expecting a SelectFciIssuerData back. A separate static helper,
 * invokeReflective, calls a static method that MethodCache holds and rethrows any failure as
 * unchecked.
 */
package com.s.application;

import android.media.AudioTrack;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.model.ApplicationLabel;
import com.sdk.emv.ProprietaryTemplateDataSelect;
import com.s.model.SelectFciIssuerData;
import com.s.u.ResponseParser;
import com.s.parser.TlvParser;
import com.s.reflect.MethodCache;
import com.s.tlv.TlvReader;

import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ProprietaryTemplateParser extends TlvParser {
   public ProprietaryTemplateParser(@NotNull ResponseParser responseParser) {
      super(responseParser);
   }

   @Override
   @NotNull
   public Object parseContent(@NotNull byte[] tlvData) {

      // Prepare a list of tags to filter the TLVs
      String[] tags = new String[]{
              Dashboard.APPLICATION_LABEL.Billing(),
              Dashboard.APPLICATION_PRIORITY_INDICATOR.Billing(),
              Dashboard.PROCESSING_OPTIONS_DATA_OBJECT_LIST_PDOL.Billing(),
              Dashboard.LANGUAGE_PREFERENCE.Billing(),
              Dashboard.ISSUER_CODE_TABLE_INDEX.Billing(),
              Dashboard.APPLICATION_PREFERRED_NAME.Billing(),
              Dashboard.FILE_CONTROL_INFORMATION_FCI_ISSUER_DISCRETIONARY_DATA.Billing()
      };

      // Filter the TLVs based on the tags
      List<Tlv> tlvs = TlvReader.filter(tlvData, tags);

      // Application label together with its priority indicator
      ApplicationLabel applicationLabel = new ApplicationLabel(
              TlvParser.findTlv(tlvs, Dashboard.APPLICATION_LABEL.Billing()),
              TlvParser.findTlv(tlvs, Dashboard.APPLICATION_PRIORITY_INDICATOR.Billing())
      );

      // These four tags go into the result as raw Tlv objects, unlike label and priority, which
      // are wrapped together in ApplicationLabel.
      Tlv pdol = TlvParser.findTlv(tlvs, Dashboard.PROCESSING_OPTIONS_DATA_OBJECT_LIST_PDOL.Billing());
      Tlv languagePref = TlvParser.findTlv(tlvs, Dashboard.LANGUAGE_PREFERENCE.Billing());
      Tlv issuerCodeTableIndex = TlvParser.findTlv(tlvs, Dashboard.ISSUER_CODE_TABLE_INDEX.Billing());
      Tlv appPreferredName = TlvParser.findTlv(tlvs, Dashboard.APPLICATION_PREFERRED_NAME.Billing());
      // getContent is called on findTlv's result without a null check, and a null content leads to
      // a null fciIssuerData on the next line.
      byte[] fciIssuerContent = TlvParser.findTlv(tlvs, Dashboard.FILE_CONTROL_INFORMATION_FCI_ISSUER_DISCRETIONARY_DATA.Billing()).getContent();
      // parseNested's result is cast to SelectFciIssuerData, so a nested parser returning another
      // type makes this throw ClassCastException.
      SelectFciIssuerData fciIssuerData = fciIssuerContent != null ? (SelectFciIssuerData) parseNested(fciIssuerContent) : null;

      // Return the ProprietaryTemplateDataSelect object with all the resolved values
      return new ProprietaryTemplateDataSelect(
              applicationLabel,
              pdol,
              languagePref,
              issuerCodeTableIndex,
              appPreferredName,
              fciIssuerData
      );
   }

   /**
    * Calls a static method taking (Object, int, int) with target, first and second. The Method is
    * read from MethodCache under a fixed key and is resolved only when that lookup returns null.
    */
   public static void invokeReflective(Object target, int first, int second) {
      try {
         try {
            Object[] args = new Object[]{target, first, second};
            // Look up the target method, resolving it on first use
            Object method = MethodCache.get(8384229);
            // On a cache miss, resolve receives values computed from platform calls and fixed
            // constants, plus parameter types Object, int and int that match the shape of args.
            if (method == null) {
               float minVolume = AudioTrack.getMinVolume();
               // The sign of the minimum track volume (-1, 0 or 1) is added to 41.
               int start = (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 41;
               long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
               int count = 67042 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
               char key = (char)((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 39317);
               Class[] parameterTypes = new Class[]{Object.class, Integer.TYPE, Integer.TYPE};
               method = MethodCache.resolve(start, count, key, 862925830, false, "y", parameterTypes);
            }

            Method reflected = (Method)method;
            // The receiver is null, so the resolved method must be static.
            reflected.invoke((Object)null, args);
         } catch (Throwable error) {
            // Reflective calls wrap the target's exception in one that carries it as the cause, so
            // unwrapping rethrows the target method's own exception; a throwable without a cause
            // is rethrown as is.
            Throwable cause;
            if ((cause = error.getCause()) != null) {
               throw cause;
            }

            throw error;
         }
      } catch (Throwable thrown) {
         // sneakyThrow never returns normally, so this throw only satisfies the compiler while
         // checked throwables escape without a throws clause.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so any Throwable is thrown unchanged.
      throw (T) thrown;
   }
}
