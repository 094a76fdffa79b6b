/*
 * Decides whether the pipeline moves on after a CVM check. The step proceeds when the CVM object
 * reports that a CVM is required, or when either of two flags on the connect data is set;
 * otherwise it completes the terminal. Both forwarding paths go through forward, which reads the
 * state before calling proceed.
 */
package com.s.aw;

import com.s.bd.CvmState;
import com.s.ea.Step;
import com.s.ea.Terminal;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public final class CvmCheckStep implements Step {
    public static int seedCounter = 0;
    public static int seed = 0;

    @Override
    public final void handle(com.app.chain.Pipeline pipeline, Object output) {
        DefaultImpls.handle(this, pipeline, (Terminal) output);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        // The input is cast to CvmState, so a terminal carrying any other input type throws
        // ClassCastException here.
        CvmState cvmState = (CvmState) terminal.inputData();
        if (cvmState.cvm.isCvmRequired()) {
            forward(terminal);
            return;
        }

        com.s.bd.CvmFlags flags = ((CvmState) terminal.inputData()).connectData;
        flags.verifyFirstFlag();
        flags.hasSeventhFlagOnFirst();
        
        // Either flag alone is enough to proceed; the step completes only when both are false.
        if (flags.verifyFirstFlag() || flags.hasSeventhFlagOnFirst()) {
            forward(terminal);
        } else {
            terminal.complete();
        }
    }

    private static void forward(Terminal<CvmState> terminal) {
        terminal.inputData().state.verifyFirstFlag();
        terminal.proceed();
    }

    // Draws a new random value only once every 9775405 calls.
    public static int nextSeed() {
        int counter = seedCounter;
        seedCounter = counter + 1;
        // The counter starts at 0, so the first call draws a value; calls 1 through 9775404 return
        // the cached seed, and call 9775405 draws again.
        if (counter % 9775405 != 0) return seed;
        Random rng = new Random();
        seed = rng.nextInt();
        return seed;
    }
}
