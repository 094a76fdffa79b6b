/*
 * Acts as a read-only property delegate that applies a stored function to the owning object on
 * every read, with no caching. It also keeps a static call counter and a cached value that
 * nextSeed refreshes from the process start time at a fixed call interval.
 */
package com.s.core;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;

public final class MappedProperty<E, K> {


    private final Function1<E, K> mapper;

    public MappedProperty(@NotNull Function1<? super E, ? extends K> mapper) {
        this.mapper = (Function1<E, K>) mapper;
    }

    /**
     * The property argument is ignored; the result depends only on thisRef and the mapper.
     */
    public final K getValue(E thisRef, @NotNull KProperty<?> property) {
        Function1<E, K> keyExtractor = this.mapper;
        return keyExtractor.invoke(thisRef);
    }

    public static int counter = 0;
    public static int seed = 0;

    // Re-reads the process start time once every 5991923 calls; otherwise returns the cached value.
    public static int nextSeed() {
        int current = counter;
        counter = current + 1;
        // The counter starts at 0, so the first call always takes the refresh branch.
        if (current % 5991923 != 0) {
            return seed;

        } else {
            int millis = (int) android.os.Process.getStartElapsedRealtime();
            seed = millis;
            return millis;
        }
    }
}
