/*
 * Extracts the issuer discretionary data from a PPSE proprietary template and parses it with the
 * inherited parseNested into PpseFciIssuerData. The result is wrapped in a
 * PpseProprietaryTemplate.
 */
package com.s.ppse;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.sdk.emv.PpseFciIssuerData;
import com.s.model.PpseProprietaryTemplate;
import com.s.u.ResponseParser;
import com.s.parser.TlvParser;
import com.s.tlv.TlvReader;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PpseTemplateParser extends TlvParser {
   public PpseTemplateParser(@NotNull ResponseParser responseParser) {
      super(responseParser);
   }

   @Override
   @NotNull
   public Object parseContent(@NotNull byte[] tlvData) {
      // Retrieve the FCI_ISSUER_DISCRETIONARY_DATA tag
      String[] tags = new String[1];
      Dashboard fciIssuerDiscretionaryDataTag = Dashboard.FILE_CONTROL_INFORMATION_FCI_ISSUER_DISCRETIONARY_DATA;
      tags[0] = fciIssuerDiscretionaryDataTag.Billing();
      List<Tlv> filteredTlvs = TlvReader.filter(tlvData, tags);
      // findTlv's result is used directly; only its content is checked for null below.
      Tlv fciIssuerDiscretionaryDataTlv = TlvParser.findTlv(filteredTlvs, fciIssuerDiscretionaryDataTag.Billing());

      byte[] discretionaryDataBytes = fciIssuerDiscretionaryDataTlv.getContent();

      PpseFciIssuerData issuerData;
      // Null content gives a template with null issuer data. Otherwise parseNested's result is
      // cast to PpseFciIssuerData and throws ClassCastException on any other type.
      if (discretionaryDataBytes != null) {
         issuerData = (PpseFciIssuerData) parseNested(discretionaryDataBytes);
      } else {
         issuerData = (PpseFciIssuerData) null;
      }

      return new PpseProprietaryTemplate(issuerData);
   }
}
