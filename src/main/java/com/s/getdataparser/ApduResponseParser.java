/*
 * Wraps response bytes in a GetDataResponse and an error payload in an ApduError. currentRandom is
 * independent of parsing and keeps its call counter and last drawn value in static fields shared
 * by every caller.
 */
package com.s.getdataparser;

import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.s.getdata.GetDataResponse;
import com.s.parser.ApduParser;

import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApduResponseParser implements ApduParser {

    public static int cachedRandom;
    public static int callCount;

    @Override
    public final Object parse(@NotNull byte[] response) {
        return new GetDataResponse(response);
    }

    @NotNull
    @Override
    public final ApduError parseError(@Nullable byte[] errorPayloadHex) {
        return new ApduError(errorPayloadHex);
    }

    // Draws a new random value on the first call and then once every 8070571 calls.
    public static int currentRandom() {
        int count = callCount;
        // Example: callCount 0 and 8070571 give remainder 0 and draw, while callCount 1 returns
        // the value drawn at 0.
        int remainder = count % 8070571;
        callCount = count + 1;
        if (remainder != 0) {
            return cachedRandom;
        }
        return cachedRandom = new Random().nextInt();
    }
}
