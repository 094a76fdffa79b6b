/*
 * Generic contract converting response bytes into a result of type T.
 */
package com.s.u;

import org.jetbrains.annotations.NotNull;

public interface ResponseParser<T> {
    T parse(@NotNull byte[] data);
}
