/*
 * Turns an application SELECT response into an ApplicationSelection. select finds the FCI template
 * tag in the raw response, parses its value with the injected FciTemplateParser and wraps the
 * result. parseContent simply forwards to select, and parseError wraps failed responses as
 * SelectApduError.
 */
package com.s.application;

import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.apdu.error.SelectApduError;
import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.s.model.FciTemplate;
import com.sdk.emv.ProprietaryTemplateDataSelect;
import com.s.parser.ApduParser;
import com.s.parser.FciTemplateParser;
import com.s.aa.ApplicationSelection;
import com.s.tlv.TlvReader;

import org.jetbrains.annotations.NotNull;

public final class SelectParser implements ApduParser {
   private final FciTemplateParser<ProprietaryTemplateDataSelect> connect;

   public SelectParser(@NotNull FciTemplateParser<ProprietaryTemplateDataSelect> templateParser) {
      super();
      this.connect = templateParser;
   }

   @NotNull
   public final ApplicationSelection select(@NotNull byte[] response) {
      byte[] fciData = TlvReader.findValue(response, Dashboard.FILE_CONTROL_INFORMATION_FCI_TEMPLATE.Billing());
      FciTemplate template;
      // A response without the FCI template tag gives an ApplicationSelection with a null template
      // rather than an exception.
      if (fciData != null) {
         byte[] value = fciData;
         // parse returns Object, which is cast to FciTemplate, so the injected parser must produce
         // that type.
         template = (FciTemplate)this.connect.parse(value);
      } else {
         template = null;
      }

      return new ApplicationSelection(template);
   }

   @Override
   @NotNull
   public ApduError parseError(@NotNull byte[] response) {
      return (ApduError)(new SelectApduError(response));
   }

   @Override
   @NotNull
   public Object parseContent(@NotNull byte[] response) {
      return this.select(response);
   }
}
