/*
 * Serializes a Tsi as a one-field JSON object keyed TSI that holds its hex text, or an empty
 * string when the value or its hex is null. Reading ignores the input and returns a new default
 * Tsi.
 */
package com.s.emv;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.s.tsi.Tsi;

import java.io.IOException;

public final class TsiAdapter extends TypeAdapter<Tsi> {
    @Override
    public void write(JsonWriter out, Tsi value) throws IOException{
        out.beginObject();
        out.name("TSI");
        String hex;
        if (value == null || (hex = value.toHexString()) == null) {
            hex = "";
        }
        out.value(hex);
        out.endObject();
    }

    @Override
    public Tsi read(JsonReader in) {
        return new Tsi();
    }

}
