/*
 * Serializes any object to JSON through GsonProvider's shared Gson, so its registered adapters and
 * pretty printing apply.
 */
package com.s.util;

import com.s.json.GsonProvider;

import org.jetbrains.annotations.NotNull;

public final class JsonUtil {
    @NotNull
    public static final String toJson2(@NotNull Object obj) {
        return GsonProvider.INSTANCE.getGson().toJson(obj);
    }
}
