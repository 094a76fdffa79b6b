/*
 * Writes terminal capability qualifiers to JSON as a one-field object holding their hex text.
 * Reading ignores the reader and returns qualifiers built from an empty list.
 */
package com.s.emv;

import com.talrolio.mpos.sdk.cardreader.config.TerminalCapabilitiesQualifiers;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import kotlin.collections.CollectionsKt;

public final class TerminalCapabilitiesAdapter extends TypeAdapter<TerminalCapabilitiesQualifiers> {

    @Override
    public void write(JsonWriter out, TerminalCapabilitiesQualifiers value)  throws IOException{
        out.beginObject();
        out.name("terminalCapabilities");
        String hex;
        // A null value or a null hex both become an empty string, so the field is always written:
        // a null value gives {"terminalCapabilities": ""}.
        if (value == null || (hex = value.toHexString()) == null) {
            hex = "";
        }
        out.value(hex);
        out.endObject();
    }

    @Override
    public TerminalCapabilitiesQualifiers read(JsonReader in) {
        return new TerminalCapabilitiesQualifiers(CollectionsKt.emptyList());
    }
}
