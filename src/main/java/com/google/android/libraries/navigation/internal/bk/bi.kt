package com.google.android.libraries.navigation.internal.bk

import com.google.android.libraries.navigation.internal.or.x

/**
 * Maps route steps to their corresponding points on polyline.
 */
internal object bi {

  /**
   * Returns the point of a given `step` on the polyline of `segments`, or null if the step has no
   * matching point.
   */
  fun a(segments: bj, step: bq): x? {
    // The cast throws if segments is not an ag. getOrNull turns a -1 index into null.
    val routePolylines = segments as ag?
    return routePolylines!!.a.q().getOrNull(segments.a(step))
  }
}
