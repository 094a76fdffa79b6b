/*
 * Declares a minimal string-to-string store with put and a get that may return null.
 */
package com.s.storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyValueStore {
    void put(@NotNull String key, @NotNull String value);

    @Nullable
    String get(@NotNull String key);
}
