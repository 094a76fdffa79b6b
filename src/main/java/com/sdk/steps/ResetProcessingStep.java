/*
 * Clears three processing-data flags and continues the pipeline; it also holds a static
 * random-value cache that execute does not touch.
 */
package com.sdk.steps;

import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.sdk.callback.Callback;
import com.s.ea.Step;
import com.s.ea.Terminal;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public final class ResetProcessingStep implements Step {
    /**
     * Shared by all instances and callers because both fields are static.
     */
    public static int randomValue;
    public static int counter;

    // Delegates to the interface's default implementation.
    @Override
    public final void handle(Callback callback, Object o) {
        Step.DefaultImpls.handle(this, callback, (Terminal) o);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        ProcessingData data = terminal.getProcessingData();
        data.connected = false;
        data.even = false;
        data.development = false;
        terminal.proceed();
    }

    // Returns a cached random value that is refreshed once every 7032113 calls.
    public static int nextRandom() {
        int current = counter;
        // For example, counter 0 gives remainder 0, so the first call draws a new value; counters
        // 1 through 7032112 return it unchanged, and counter 7032113 draws again.
        int remainder = current % 7032113;
        counter = current + 1;
        if (remainder != 0) {
            return randomValue;
        }
        return randomValue = new Random().nextInt();
    }
}
