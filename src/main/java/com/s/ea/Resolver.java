/*
 * Produces a value of type Data on demand from a running FlowRunner.
 */
package com.s.ea;

import org.jetbrains.annotations.NotNull;

public interface Resolver<Data> {
    Data resolve(@NotNull FlowRunner<Data> transaction);
}
