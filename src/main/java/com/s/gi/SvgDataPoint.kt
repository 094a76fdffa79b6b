/*
 * Pairs a path command with the x,y point it targets.
 */
package com.s.gi

import kotlin.Pair

internal data class SvgDataPoint(
    val svgCommand: PathCommand,
    val point: Pair<Float, Float>
)
