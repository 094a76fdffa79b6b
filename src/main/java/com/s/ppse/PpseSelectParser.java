/*
 * Parses a PPSE SELECT response. parseContent finds the FCI template tag, parses its value with
 * the injected FciTemplateParser and wraps the result in a TerminalResponse. parseError builds the
 * same SelectApduError type that the application SELECT parser uses.
 */
package com.s.ppse;

import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.apdu.error.SelectApduError;
import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.s.apdu.TerminalResponse;
import com.s.model.FciTemplate;
import com.s.model.PpseProprietaryTemplate;
import com.s.parser.ApduParser;
import com.s.parser.FciTemplateParser;
import com.s.tlv.TlvReader;

import org.jetbrains.annotations.NotNull;

public final class PpseSelectParser implements ApduParser {
   private final FciTemplateParser<PpseProprietaryTemplate> connect;

   public PpseSelectParser(@NotNull FciTemplateParser<PpseProprietaryTemplate> templateParser) {
      super();
      this.connect = templateParser;
   }

   @Override
   @NotNull
   public ApduError parseError(@NotNull byte[] response) {
      return (ApduError)(new SelectApduError(response));
   }

   @Override
   @NotNull
   public Object parseContent(@NotNull byte[] response) {
      byte[] fciData = TlvReader.findValue(response, Dashboard.FILE_CONTROL_INFORMATION_FCI_TEMPLATE.Billing());
      FciTemplate template;
      // When the FCI template tag is missing, the TerminalResponse holds a null template.
      if (fciData != null) {
         byte[] value = fciData;
         template = (FciTemplate)this.connect.parse(value);
      } else {
         template = null;
      }

      return (Object)(new TerminalResponse(template));
   }
}
