/*
 * Application exception built from a message, which may be null; its no-argument constructor is
 * private.
 */
package com.app.exceptions;

import org.jetbrains.annotations.Nullable;

public final class AppMessageException extends AppException {
    public AppMessageException(@Nullable String content) {
        super(content);
    }

    private AppMessageException() {
        this((String)null);
    }
}
