/*
 * Exposes one native call that builds serialized compute-routes response bytes from response
 * bytes, the request bytes and an options array. Loading the class runs native setup, and class
 * loading fails if that setup fails.
 */
package com.google.android.libraries.geo.shared.client.routes.modelstranslator.jni;

import com.google.android.libraries.geo.guidance.jni.NativeHelper;

public final class DirectionsResponseTranslation {
  public static final int initialized;
  private static native boolean nativeInitClass();

  public static native byte[] nativeComputeRoutesResponseJniBytesFromTactileResponse(
      byte[] tactileResponseJniBytes,
      byte[] requestJniBytes,
      Object[] requestOptions);

  static {
    initialized = 0;
    NativeHelper.a();
    // If this returns false, the exception aborts class loading, so the native method is never
    // reachable.
    if (!nativeInitClass()) {
      throw new IllegalStateException("Failed to initialize DirectionsResponseTranslation");
    }
  }
}
