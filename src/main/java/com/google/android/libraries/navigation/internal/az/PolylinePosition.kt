package com.google.android.libraries.navigation.internal.az

import com.google.android.libraries.navigation.internal.or.ad
import com.google.android.libraries.navigation.internal.or.x
import java.util.Objects
import kotlin.math.max

/**
 * A location on a [com.google.android.libraries.navigation.internal.or.ad], given as a segment
 * index and a distance along that segment.
 * This class is an immutable data type; any functions that modify the position return a new
 * instance. The position may lie beyond the start or end of the polyline; the distance beyond it
 * is returned by [a].
 *
 * Note this class implements [Comparable]; throws exceptions if compared against objects on
 * different polyline instances.
 *
 * @param routePolylineSegmentIndex the index of the segment that the position lies on.
 * @param routePolylineSegmentDistanceWu the distance, in Wu, along the segment identified by
 *   routePolylineSegmentIndex that the position lies.
 */
internal class PolylinePosition(
  @JvmField val routePolylineSegmentIndex: Int,
  @JvmField val routePolylineSegmentDistanceWu: Double,
  private val polyline: ad
) : Comparable<PolylinePosition> {

  /**
   * The amount of distance beyond the start or end of a polyline that
   * [routePolylineSegmentDistanceWu] moves a position. This value is negative if the position lies
   * before the start of the polyline, and positive if it lies after the end of the polyline.
   */
  fun a(): Double =
    when {
      // Any negative distance lies before the start, whatever the segment index.
      routePolylineSegmentDistanceWu < 0.0 -> routePolylineSegmentDistanceWu
      // Only the last segment, index e() - 2, can overshoot the end. Excess distance on earlier
      // segments counts as on the polyline.
      routePolylineSegmentIndex != polyline.e() - 2 -> 0.0
      else -> max(0.0, routePolylineSegmentDistanceWu - polyline.c(routePolylineSegmentIndex))
    }

  /**
   * Compares this position to the entered [PolylinePosition].
   *
   * @param other position object to compare to.
   * @return comparison result using compareBy comparator.
   * @throws IllegalArgumentException if [other] is on a different polyline instance.
   */
  fun b(other: PolylinePosition): Int =
    when {
      // Polylines are compared by reference, so equal-content copies still throw.
      polyline !== other.polyline ->
        throw IllegalArgumentException(
          "PolylinePosition.compareTo requires other position to be on same polyline instance"
        )
      else -> d.compare(this, other)
    }

  /**
   * Returns the first or last point of the polyline if this position lies before its start or
   * after its end.
   *
   * This is done by truncating the positions to the ends of the polyline if it falls beyond.
   *
   * @return the normalized PolylinePosition if it falls outside the polyline, or the same object if
   *   it is within the target polyline.
   */
  fun c(): PolylinePosition =
    when {
      // The clamped position is at the first point or the last point, with distance 0.
      a() < 0.0 -> a.a(polyline, 0, 0.0)!!
      a() > 0.0 -> a.a(polyline, polyline.e() - 1, 0.0)!!
      else -> this
    }

  /**
   * A new comparator is built on each access. It orders by segment index, then by distance.
   */
  private val d: Comparator<PolylinePosition>
    get() =
      compareBy(
        { position -> position.routePolylineSegmentIndex },
        { position ->
          if (!position.routePolylineSegmentDistanceWu.isNaN()) {
            position.routePolylineSegmentDistanceWu
          } else {
            // NaN distances sort after every number on the same segment.
            Double.MAX_VALUE
          }
        }
      )

  /** Returns the point at this position, interpolated along its segment. */
  fun d(): x {
    val start = polyline.q()[routePolylineSegmentIndex]
    // Requires routePolylineSegmentIndex + 1 to be a valid point index.
    val end = polyline.q()[routePolylineSegmentIndex + 1]
    // The fraction falls outside 0..1 for positions off the polyline. For example, distance 5 on a
    // 20 Wu segment gives 0.25, and a zero-length segment gives NaN or infinity.
    val fraction =
      (routePolylineSegmentDistanceWu / polyline.c(routePolylineSegmentIndex)).toFloat()
    return start.B(end, fraction)
  }

  /**
   * Find the subPolyline bounded by this position and another PolylinePosition on the same
   * polyline.
   *
   * @param end the other position.
   * @return the subPolyLine bounded by this position and the other.
   * @throws IllegalArgumentException if the two positions are on different polyline instances.
   */
  fun getPolylineBetweenPositions(end: PolylinePosition): ad {
    if (polyline !== end.polyline) {
      throw IllegalArgumentException(
        "PolylinePosition.getPolylineBetweenPositions requires other position to be on same " +
          "polyline instance"
      )
    }
    val subPolylinePoints = mutableListOf<x>()
    subPolylinePoints.add(d())

    when {
      // If end is not after this position, the result holds only this point.
      end.b(this) <= 0 -> {}
      // Both positions lie off the same end, so no vertices are added between them.
      end.a() < 0.0 || a() > 0.0 -> subPolylinePoints.add(end.d())
      else -> {
        // This position lies before the start, so the path passes through the first point.
        if (a() < 0.0) {
          subPolylinePoints.add(polyline.q().first())
        }
        // Adds the vertices after this segment's start, up to end's segment start. For example,
        // segment 2 to segment 5 adds points 3, 4 and 5.
        for (segmentIndex in (routePolylineSegmentIndex + 1)..end.routePolylineSegmentIndex) {
          subPolylinePoints.add(polyline.q()[segmentIndex])
        }
        if (end.a() > 0.0) {
          subPolylinePoints.add(polyline.q().last())
        }
        val otherInterpolated = end.d()
        // Skips a duplicate when end lies exactly on a vertex already added.
        if (otherInterpolated != subPolylinePoints.last()) {
          subPolylinePoints.add(otherInterpolated)
        }
      }
    }
    return ad.m(subPolylinePoints)
  }

  companion object {
    @JvmField val a = g()
  }

  override fun compareTo(other: PolylinePosition): Int = b(other)

  /**
   * Identity comparison of polyline matches the identityHashCode used in hashCode.
   */
  override fun equals(other: Any?): Boolean =
    other is PolylinePosition &&
      polyline === other.polyline &&
      routePolylineSegmentIndex == other.routePolylineSegmentIndex &&
      routePolylineSegmentDistanceWu == other.routePolylineSegmentDistanceWu

  override fun hashCode(): Int =
    Objects.hash(
      routePolylineSegmentIndex,
      routePolylineSegmentDistanceWu,
      System.identityHashCode(polyline)
    )

  override fun toString(): String =
    "PolylinePosition(routePolylineSegmentIndex=$routePolylineSegmentIndex, " +
      "routePolylineSegmentDistanceWu=$routePolylineSegmentDistanceWu)"
}
