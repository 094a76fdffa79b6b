/*
 * Collects the TLV data from application selection into a TlvBundle: the primary TLV, the
 * proprietary template, the kernel template TLV, the MSD indicator tags and the entry point
 * indicator flag. When application selection or its TLV data is missing, an empty TlvBundle is
 * returned instead.
 */
package com.lorlatec.resolver;

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Indicators;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.ea.Resolver;
import com.s.ea.Terminal;
import com.s.aa.ApplicationSelection;
import com.lorlatec.template.KernelTemplate;
import com.sdk.emv.ProprietaryTemplateDataSelect;
import com.lorlatec.template.TlvDataForDasProcessing;
import com.lorlatec.templatedata.TemplateData;

public final class TlvBundleResolver implements Resolver {
    @Override
    public final Object resolve(Terminal cardApplicationData) {
        ApplicationSelection applicationSelection = cardApplicationData.kernelData().applicationSelection;
        if (applicationSelection != null) {
            TlvDataForDasProcessing tlvDataForDasProcessing = applicationSelection.tlvData;
            if (tlvDataForDasProcessing != null) {
                Tlv tlv = tlvDataForDasProcessing.primaryTlv;
                TemplateData templateData = tlvDataForDasProcessing.templateData;
                // The template data is cast to ProprietaryTemplateDataSelect. A null template
                // passes the cast and leads to null kernel and MSD values below, while a template
                // of another type throws ClassCastException.
                ProprietaryTemplateDataSelect proprietaryTemplateData = (ProprietaryTemplateDataSelect) templateData;
                ProprietaryTemplateDataSelect templateSelect = (ProprietaryTemplateDataSelect) templateData;
                KernelTemplate kernelData;
                Tlv tlv2;
                if (templateSelect != null && (kernelData = templateSelect.kernelTemplate) != null) {
                    tlv2 = kernelData.tlv;
                } else {
                    tlv2 = null;
                }
                Tlv msdIndicatorTags = templateSelect != null ? templateSelect.msdIndicatorTags : null;
                // entryPoint is dereferenced without a null check, while a null indicators object
                // just yields a false flag.
                Indicators indicators = cardApplicationData.kernelData().entryPoint.indicators;
                boolean flagSet;
                if (indicators != null) {
                    flagSet = indicators.isFlagSet();
                } else {
                    flagSet = false;
                }
                return new TlvBundle(tlv, proprietaryTemplateData, tlv2, msdIndicatorTags, flagSet);
            }
        }
        return new TlvBundle();
    }
}
