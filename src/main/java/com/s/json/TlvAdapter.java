/*
 * Serializes a Tlv as an object whose single tlv field holds String.valueOf of the value, so a
 * null Tlv is written as the text "null" and not as JSON null. Reading ignores the input and
 * returns a Tlv built from an empty string, null and two zeros.
 */
package com.s.json;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TlvAdapter extends TypeAdapter<Tlv> {
    @Override
    public void write(JsonWriter out, Tlv value)  throws IOException {
        writeValue(out,value);
    }

    @Override
    public Tlv read(JsonReader in) {
        return readValue(in);
    }

    @NotNull
    public final Tlv readValue(@NotNull JsonReader reader) {
        return new Tlv("",null,0,0);
    }

    public final void writeValue(@NotNull JsonWriter writer, @Nullable Tlv tlv) throws IOException {
        writer.beginObject();
        writer.name("tlv");
        writer.value(String.valueOf(tlv));
        writer.endObject();
    }
}
