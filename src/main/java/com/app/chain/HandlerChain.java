/*
 * Declares how handlers are added to a chain. Defaults turns a plain function into a handler and
 * also holds a counter-based cache of a random value.
 */
package com.app.chain;

import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface HandlerChain<K> {
   @NotNull
   Dispatcher<K> asBuilder();

   @NotNull
   HandlerChain<K> addHandler(@NotNull Handler2<K> handler2);

   @NotNull
   HandlerChain<K> addAction(@NotNull Function1<? super K, Unit> action);

   public static final class Defaults {
      public static int callCount;
      public static int cachedValue;

      // Draws a new random value only once every 5557959 calls
      public static int nextToken() {
         int count = callCount;
         int remainder = count % 5557959;
         // The counter advances on every call, so calls 0, 5557959, 11115918 and so on draw fresh
         // values and every other call returns the cached one.
         callCount = count + 1;
         if (remainder != 0) {
            return cachedValue;
         }
         return cachedValue = new Random().nextInt();
      }

      @NotNull
      public static <K> HandlerChain<K> addAction(@NotNull HandlerChain<K> chain, @NotNull Function1<? super K, Unit> action) {
         // The wrapper runs only the action and does nothing with the dispatcher it receives.
         return chain.addHandler(new Handler2<K>() {
            @Override
            public final void handle(@NotNull Dispatcher<? super K> builder, K event) {
               action.invoke(event);
            }
         });
      }
   }
}
