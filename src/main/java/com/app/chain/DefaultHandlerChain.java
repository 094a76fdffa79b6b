/*
 * Runs queued handlers one at a time against an event. Start opens an iterator over the list and
 * calls proceed, and each proceed passes the event to the next handler, with this object as its
 * dispatcher. The chain moves on only when proceed is called again. Once proceed finds no handler
 * left it calls reset, which also empties the handler list, so handlers must be added again before
 * another run.
 */
package com.app.chain;

import java.util.Iterator;
import java.util.LinkedList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public class DefaultHandlerChain<K> implements Dispatcher<K>, HandlerChain<K> {
   @NotNull
   private LinkedList<Handler2<K>> handlers = new LinkedList<>();
   /**
    * Null before start and after reset; hasNextHandler treats null as no handler left, so
    * isFinished is true in both states.
    */
   private Iterator<? extends Handler2<K>> iterator;
   private Handler2<K> currentHandler;

   @Override
   @NotNull
   public final HandlerChain<K> addAction(@NotNull Function1<? super K, Unit> action) {
      return HandlerChain.Defaults.addAction(this, action);
   }

   @Override
   public final void start(K event) {
      this.iterator = this.handlers.iterator();
      this.proceed(event);
   }

   @Override
   @NotNull
   public HandlerChain<K> addHandler(@NotNull Handler2<K> handler) {
      this.handlers.add(handler);
      return this;
   }

   @Override
   public final void proceed(K event) {
      if (this.hasNextHandler()) {
         Iterator<? extends Handler2<K>> current = this.iterator;
         Handler2<K> next;
         if (current != null) {
            next = current.next();
         } else {
            next = null;
         }

         this.currentHandler = next;
         if (next != null) {
            next.handle(this, event);
         }
         return;
      }
      this.reset();
   }

   @Override
   public final void reset() {
      // Before start this does nothing, so handlers already queued are kept.
      if (this.iterator != null) {
         this.iterator = null;
         this.handlers.clear();
      }
   }

   @Override
   public final boolean isFinished() {
      return !this.hasNextHandler();
   }

   private final boolean hasNextHandler() {
      Iterator<? extends Handler2<K>> current = this.iterator;
      if (current != null) {
         return current.hasNext();
      }
      return false;
   }

   @Override
   @NotNull
   public Dispatcher<K> asBuilder() {
      return this;
   }
}
