/*
 * A chain of handlers over FlowRunner whose add methods return the builder itself so steps can be
 * chained; KernelTransaction.execute passes it to a FlowRunner to run.
 */
package com.s.ea;

import org.jetbrains.annotations.NotNull;

public final class FlowBuilder<Data> extends com.lorlatec.chain.BaseChain<FlowRunner<Data>> {

    @Override
    public final com.lorlatec.chain.ChainBuilder asBuilder() {
        return this;
    }

    @Override
    public final com.lorlatec.chain.HandlerRegistry addHandler(com.lorlatec.chain.Handler operation) {
        return addStep(operation);
    }

    @NotNull
    public final FlowBuilder<Data> addStep(@NotNull com.lorlatec.chain.Handler<FlowRunner<Data>> listenerTag) {
        // This calls the superclass version directly, because this.addHandler would route back
        // into addStep and recurse.
        super.addHandler(listenerTag);
        return this;
    }
}
