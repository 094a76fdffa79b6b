/*
 * Content of a READ RECORD response, exposing its TLV list and marked as SensitiveContent so that
 * ReadRecordResponse can clear it after a successful read.
 */
package com.s.record;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.secure.SensitiveContent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RecordData extends SensitiveContent {
   @NotNull
   List<Tlv> getTlvs();
}
