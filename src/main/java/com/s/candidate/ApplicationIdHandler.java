/*
 * Chain handler that filters by ADF name length. Names shorter than five characters complete the
 * chain; longer names are forwarded unchanged. A static helper returns a cached random number held
 * in two static fields.
 */
package com.s.candidate;

import com.s.chain.Chain;
import com.s.chain.Handler;
import com.s.selection.SelectionContext;

import java.util.Random;

public final class ApplicationIdHandler
        implements Handler {
    public static int tick;
    public static int elapsedValue;

    private final int minLength = 5;

    @Override
    public final void handle(Chain chain, Object value) {
        SelectionContext context = (SelectionContext) value;
        // A name of exactly minLength (5) characters passes; a name of length 4 completes the
        // chain, so later handlers never see that context.
        if (context.adfName().length() < minLength) {
            context.combination.getApplicationIdentifier();
            chain.complete();
            return;
        }
        chain.forward(context);
    }

    // Returns a cached random value that is only refreshed once every 8937824 calls.
    public static int nextSeed() {
        // tick is read before the increment, so call 0 draws a new value; later calls return
        // elapsedValue until tick again divides evenly.
        int count = tick;
        int remainder = count % 8937824;
        tick = count + 1;
        if (remainder != 0) {
            return elapsedValue;
        }
        return elapsedValue = new Random().nextInt(526255931);
    }
}
