/*
 * Declares getPinActivityName, whose implementations return a non-null activity name as a string.
 */
package com.sdk.pin;

import org.jetbrains.annotations.NotNull;

public interface PinActivityProvider {
   @NotNull
   String getPinActivityName();
}
