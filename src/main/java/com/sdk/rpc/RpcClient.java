/*
 * Declares the RPC client contract. sendRequest takes a method name, call options and a raw
 * payload, and either returns an RpcResponse or throws RpcException. setListener registers the
 * callback.
 */
package com.sdk.rpc;

import com.stripe.proto.net.rpc.base.RpcResponse;

import org.jetbrains.annotations.NotNull;

public interface RpcClient {
   @NotNull
   RpcResponse sendRequest(@NotNull String method, @NotNull RpcCallOptions options, @NotNull byte[] payload) throws RpcException;

   void setListener(@NotNull RpcCallback callback);

   public interface Listener {
   }
}
