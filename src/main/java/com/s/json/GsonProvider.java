/*
 * Holds one process-wide GsonBuilder, preset with adapters for ByteInfo, Tlv and byte arrays.
 * getGson builds a Gson from it on the first call and returns that cached instance afterwards.
 * Because the cache is never rebuilt, adapters added through registerAdapter only take effect if
 * they are registered before the first getGson call.
 */
package com.s.json;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.s.core.ByteInfo;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public final class GsonProvider {
   
    
    /**
     * Changes the shared builder, so it affects only Gson instances created after this call.
     */
    public final <T> void registerAdapter(@NotNull Type type, @NotNull TypeAdapter<T> adapter) {
        GsonProvider.gsonBuilder.registerTypeAdapter(type, adapter);
    }

    @NotNull
    public final Gson getGson() {
        Gson cached = cachedGson;
        if (cached != null) {
            return cached;
        } else {
            Gson created = gsonBuilder.create();
            cachedGson = created;
            return created;
        }
    }

    private static final GsonBuilder gsonBuilder;
    /**
     * Null until the first getGson call fills it.
     */
    private static Gson cachedGson;
    @NotNull
    public static final GsonProvider INSTANCE = new GsonProvider();

    static {

        // With HTML escaping off, characters such as < and = stay literal, and pretty printing
        // adds newlines and indentation to every output.
        gsonBuilder = (new GsonBuilder())
                .disableHtmlEscaping()
                .registerTypeAdapter(ByteInfo.class, new ByteInfoAdapter())
                .registerTypeAdapter(Tlv.class, new TlvAdapter())
                .registerTypeAdapter(byte[].class, new ByteArrayAdapter())
                .setPrettyPrinting();
    }

    private GsonProvider() {}
}
