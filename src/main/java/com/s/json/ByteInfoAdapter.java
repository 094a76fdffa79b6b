/*
 * Serializes a ByteInfo as an object whose single byteInfo field holds the value's toString text.
 * A null value is written as JSON null before writeValue is reached. Reading returns a ByteInfo
 * over an empty boolean array and does not consume the input.
 */
package com.s.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.s.core.ByteInfo;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class ByteInfoAdapter extends TypeAdapter<ByteInfo> {

    private final String key = "byteInfo";

    @Override
    public void write(JsonWriter out, ByteInfo value) throws IOException {
        // writeValue takes a non-null ByteInfo, so the null case has to be handled here first.
        if (value == null) {
            out.nullValue();
            return;
        }
        writeValue(out, value);
    }

    @Override
    public ByteInfo read(JsonReader in) {
        return readValue(in);
    }


    @NotNull
    public final ByteInfo readValue(@NotNull JsonReader reader) {
        return new ByteInfo(new boolean[0]);
    }

    public final void writeValue(@NotNull JsonWriter writer, @NotNull ByteInfo byteInfo) throws IOException {
        writer.beginObject();
        writer.name(key);
        writer.value(byteInfo.toString());
        writer.endObject();

    }
}
