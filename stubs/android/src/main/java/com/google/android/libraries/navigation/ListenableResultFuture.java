// A stand-in for the Google Navigation SDK's ListenableResultFuture, which no registry serves
// here. It holds a result that is already known and hands it to each listener on the main thread.
package com.google.android.libraries.navigation;

import android.os.Handler;
import android.os.Looper;

public final class ListenableResultFuture<T> {

  public interface OnResultListener<T> {
    void onResult(T result);
  }

  private final T result;

  ListenableResultFuture(T result) {
    this.result = result;
  }

  public void setOnResultListener(OnResultListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
  }
}
