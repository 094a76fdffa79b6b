package com.google.android.libraries.navigation.internal.futures

import com.google.android.libraries.navigation.internal.concurrent.FutureResults
import java.util.concurrent.Future
import kotlin.jvm.JvmStatic

object FutureUtils {

  /** Returns the result of [future], or [defaultValue] if getting it throws. */
  @JvmStatic
  fun <T> getOrDefault(future: Future<T>, defaultValue: T): T {
    return try {
      // Any Exception from waiting yields the default; Errors are not caught and still propagate.
      FutureResults.awaitResult(future)
    } catch (e: Exception) {
      defaultValue
    }
  }
}
