/*
 * Serializes a Tvr as a one-field JSON object keyed TVR that holds its hex text, or an empty
 * string when the value or its hex is null, and reading returns a new default Tvr without touching
 * the reader. It also carries a static counter and cached value that nextSeed refreshes from the
 * process start time at a fixed interval.
 */
package com.s.emv;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.s.tvr.Tvr;

import java.io.IOException;

public final class TvrAdapter extends TypeAdapter<Tvr> {

    @Override
    public void write(JsonWriter out, Tvr value) throws IOException{
        out.beginObject();
        out.name("TVR");
        String hex;
        if (value == null || (hex = value.toHexString()) == null) {
            hex = "";
        }
        out.value(hex);
        out.endObject();
    }

    @Override
    public Tvr read(JsonReader in) {
        return new Tvr();
    }

    public static int seed = 0;
    public static int cachedSeed = 0;

    // Re-reads the process start time once every 9512733 calls; otherwise returns the cached value.
    public static int nextSeed() {
        int current = seed;
        seed = current + 1;
        // The counter starts at 0, so call 0 refreshes, and calls 1 through 9512732 return the
        // cached value.
        if (current % 9512733 != 0) {
            return cachedSeed;
        } else {
            // The long elapsed-realtime value is narrowed to int, keeping only its low 32 bits.
            int rawSeed = (int) android.os.Process.getStartElapsedRealtime();
            cachedSeed = rawSeed;
            return rawSeed;
        }
    }
}
