package com.google.android.libraries.navigation.internal.bk

import com.google.android.libraries.navigation.internal.az.PolylinePosition
import com.google.android.libraries.navigation.internal.or.ad
import com.google.android.libraries.navigation.internal.or.an
import com.google.android.libraries.navigation.internal.or.x
import java.util.Arrays
import kotlin.math.min

/**
 * Provides the polyline of a route and positions and step points along it. A route polyline with
 * fewer than two points is replaced by a two-point polyline that starts at its first point.
 *
 * @param route the route whose polyline is queried.
 */
internal class ag(private val route: bg) : bj {

  @JvmField val a: ad
  private val c: DoubleArray

  init {
    val routePolyline = route.m
    if (routePolyline.e() > 1) {
      a = routePolyline
      c = route.G
      route.F
    } else {
      // An empty polyline falls back to (0, 0). The second point is offset by 1 in each
      // coordinate, so the segment has nonzero length.
      val firstPoint = routePolyline.q().firstOrNull() ?: x(0, 0)
      val secondPoint = x(firstPoint.a + 1, firstPoint.b + 1)
      a = ad.m(listOf(firstPoint, secondPoint))
      // c holds the distance from the start to each point, beginning at 0.
      c = doubleArrayOf(0.0, a.d(0))
      a.c(0)
    }
  }

  override fun a(step: bq): Int {
    // The step's index is used as the point index, as points follow the same order as steps.
    // See [bi.a].
    val k = step.k
    // Guards the index. A point that differs from the step's own point yields -1.
    if (k < a.e()) {
      return when (a.q()[k] == step.c) {
        true -> k
        else -> -1
      }
    }
    return -1
  }

  override fun b(step: bq) =
    bi.a(this, step)

  override fun c(startDistance: Double, length: Double): ad? {
    if (length < 0.0) {
      return null
    }
    val startPosition = g(startDistance)
    val endPosition = g(startDistance + length)
    return when {
      // A range lying wholly before the start or after the end gives null.
      startPosition.a() > 0.0 || endPosition.a() < 0.0 -> null
      else -> startPosition.c().getPolylineBetweenPositions(endPosition.c())
    }
  }

  override fun e(): an? {
    return route.r()?.let {
      when {
        a(it) == -1 -> null
        else -> route.z()
      }
    }
  }

  fun g(distance: Double): PolylinePosition =
    when {
      // Negative distances stay as a negative offset on segment 0.
      distance < 0.0 -> PolylinePosition.a.b(a, 0, distance)!!
      else -> {
        // Handle boundaries exactly.
        val searchIndex = c.binarySearch(distance)
        when {
          searchIndex >= 0 -> PolylinePosition.a.a(
            a,
            searchIndex, 0.0
          )!!
          else -> {
            // This picks the last point at or before distance, capped at the final point. For
            // example, c = [0, 10, 25] with distance 12 gives index 1 and offset 2.
            val index = min(searchIndex.inv() - 1, a.e() - 1)
            check(index >= 0)
            val offset = distance - c[index]
            PolylinePosition.a.b(a, index, offset)!!
          }
        }
      }
    }

  override fun f() {
    // Nothing to do.
  }

  override fun d(): ad = a

  override fun equals(other: Any?): Boolean =
    when {
      // Routes are equal when their Y values match, consistent with hashCode.
      other is ag -> route.Y == other.route.Y
      else -> false
    }

  override fun hashCode(): Int = Arrays.hashCode(arrayOf(route.Y))
}
