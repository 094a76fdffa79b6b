/*
 * Writes byte arrays to JSON as a bare hex string, or JSON null for a null array, and both write
 * paths go through writeValue. Reading always returns an empty array, whatever the input.
 */
package com.s.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.s.util.ByteArrayUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ByteArrayAdapter extends TypeAdapter<byte[]> {
    @Override
    public void write(JsonWriter out, byte[] value) throws IOException {
        writeValue(out, value);
    }

    @Override
    public byte[] read(JsonReader in) {
        return readValue(in);
    }

    @NotNull
    public final byte[] readValue(@NotNull JsonReader reader) {
        return new byte[0];
    }

    public final void writeValue(@Nullable JsonWriter writer, @Nullable byte[] value) throws IOException {
        // With a null writer the call does nothing.
        if (writer != null) {
            // JsonWriter.value given a null String writes JSON null.
            writer.value(value != null ? ByteArrayUtil.toHexString(value) : null);
        }
    }
}
