/*
 * One step of a handler chain, given the dispatcher running it and the current event.
 */
package com.app.chain;

import org.jetbrains.annotations.NotNull;

public interface Handler2<K> {
   void handle(@NotNull Dispatcher<? super K> builder, K event);
}
