/*
 * Exposes one native call that turns serialized compute-routes request bytes and request-option
 * bytes into serialized request bytes. Loading the class runs native setup first, and class
 * loading fails if that setup fails.
 */
package com.google.android.libraries.geo.shared.client.routes.modelstranslator.jni;

import com.google.android.libraries.geo.guidance.jni.NativeHelper;

public final class DirectionsRequestTranslation {
  public static final int initialized;
  private static native boolean nativeInitClass();

  public static native byte[] nativeTactileRequestJniBytesFromComputeRoutesRequest(
      byte[] computeRoutesRequestJniBytes, byte[] requestOptionsJniBytes);

  static {
    initialized = 0;
    NativeHelper.a();
    // If this returns false, the exception aborts class loading, and any later use of the class
    // fails too.
    if (!nativeInitClass()) {
      throw new IllegalStateException("Failed to initialize DirectionsRequestTranslation");
    }
  }
}
