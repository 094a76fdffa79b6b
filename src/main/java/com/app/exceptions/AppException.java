/*
 * Base application exception over the SDK's MposException; the no-argument form passes a null
 * cause.
 */
package com.app.exceptions;

import com.talrolio.mpos.sdk.core.exception.MposException;

import org.jetbrains.annotations.Nullable;

public class AppException extends MposException {
    public AppException(@Nullable String content) {
        super(content);
    }

    public AppException() {
        super((Throwable) null);
    }
}
