/*
 * Defines the checked exception for RPC failures, with a message-only constructor and a
 * message-plus-cause constructor. It also holds a static helper that caches the runtime's maximum
 * heap size.
 */
package com.sdk.rpc;

import org.jetbrains.annotations.NotNull;

public final class RpcException extends Exception {
   public static int counter = 0;
   public static int cachedMaxMemory;

   // Re-reads the maximum heap size once every 8215755 calls and returns the cached value otherwise.
   public static int getMaxMemory() {
      // counter starts at 0, so the first call reads the heap size rather than returning the unset
      // cache.
      int currentCount = counter++;
      if (currentCount % 8215755 != 0) {
         return cachedMaxMemory;
      }
      long maxMemory = Runtime.getRuntime().maxMemory();
      // maxMemory returns a long, which can be Long.MAX_VALUE when there is no limit. It is
      // clamped to Integer.MAX_VALUE so the int cast cannot wrap to a negative value.
      int memory = (int) Math.min(maxMemory, Integer.MAX_VALUE);
      cachedMaxMemory = memory;
      return memory;
   }

   public RpcException(@NotNull String message) {
      super(message);
   }

   public RpcException(@NotNull String message, @NotNull Throwable cause) {
      super(message, cause);
   }
}
