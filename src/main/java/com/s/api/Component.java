/*
 * Declares an interface whose only member is a shared singleton companion, reachable as COMPANION.
 */
package com.s.api;

import org.jetbrains.annotations.NotNull;

public interface Component {
    @NotNull
    Companion COMPANION = Companion.INSTANCE;

    final class Companion {
         final static Companion INSTANCE = new Companion();

        private Companion() {}
         
    }
}
