/*
 * Copies validated optional tag values from the processing data into matching dashboard entries,
 * then continues. Each entry in OptionalTags.checks is looked up, and a placeholder Tlv carrying
 * only the tag stands in when it is absent. The value is checked against its constraint and
 * written only when it is valid and the dashboard has that tag.
 */
package com.sdk.checks2;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.sdk.chain.StepChain;
import com.s.ea.Step;
import com.sdk.flow.StepContext;
import com.sdk.optional.OptionalTag;
import com.sdk.optional.OptionalTags;
import com.sdk.tags.TagEntry;
import com.sdk.validation.TlvConstraint;
import com.sdk.validation.TlvValidator;

import org.jetbrains.annotations.NotNull;

public final class TagCopyStep implements Step {
    
    @Override
    public final void execute(@NotNull StepContext context) {
        for (OptionalTag optionalTag : OptionalTags.checks) {
            Tlv tlv;
            if ((tlv = context.processingData().As(optionalTag.tag)) == null) {
                // Building a placeholder instead of skipping lets the constraint decide whether an
                // absent tag is acceptable.
                tlv = new Tlv(optionalTag.tag, null, 0, 0, 14, null);
            }
            final String tag = "OptionalCheckStep";
            TlvValidator validator = new TlvValidator(new TlvConstraint(optionalTag.constraint), tag);
            if (validator.isValid(tlv)) {
                TagEntry entry = context.processingData().Dashboard().find(optionalTag.tag);
                // A valid value with no dashboard entry is dropped silently.
                if (entry != null) { entry.value = tlv.getContent();}
            }
        }
        context.next();
    }
    
    @Override
    public final void handle(StepChain chain, Object o) { Step.DefaultImpls.handle(this, chain, (StepContext) o);}
}
