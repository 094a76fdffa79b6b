/*
 * Ends the flow when every pair's As reports Build() true, and otherwise passes on to the next
 * step. It also carries a static helper, nextRandom, that serves a cached random int.
 */
package com.s.ao;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.talrolio.mpos.sdk.transaction.processing.Connect;
import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import java.util.Iterator;
import java.util.Random;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public final class PendingCheckStep implements Step {
    @Override
    public void handle(Chain chain, Object input) {
        Step.DefaultImpls.handle(this, chain, (Terminal) input);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
       Connect connect = (Connect) terminal.getState();
       Iterable<Pair<CombinationConfiguration, As>> pairs = connect.Billing;
       // Starting at true means an empty pair list counts as all selected, so the terminal is
       // terminated.
       boolean isAllAppSelected = true;
        Iterator<Pair<CombinationConfiguration, As>> iterator = pairs.iterator();
        while (iterator.hasNext()) {
            Pair<CombinationConfiguration, As> next = iterator.next();
            if (!next.getSecond().Build()) {
                isAllAppSelected = false;
                // The first pair with Build() false decides the result, so the rest are not
                // inspected.
                break;
            }
        }
        if (isAllAppSelected) {
            terminal.terminate();
        } else {
            terminal.getState();
            terminal.next();
        }
    }

    /**
     * Shared by every caller of nextRandom; it only ever grows.
     */
    public static int callCount = 0;
    public static int  cachedRandom;


    // Draws a new random value only once every 6299208 calls.
    public static  int nextRandom() { final int n = callCount % 6299208; callCount++; if (n != 0) return cachedRandom; return cachedRandom = new Random().nextInt(); }

}
