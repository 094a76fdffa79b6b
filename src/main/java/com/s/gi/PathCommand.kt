package com.s.gi

/**
 * possible straight line commands in svg path
 */
internal sealed class PathCommand(
    private val command: String
) {
    /**
     * Each object holds its SVG path letter. M starts a subpath.
     */
    object MoveTo : PathCommand(
        command = "M"
    )

    /**
     * L draws a straight segment to the point.
     */
    object LineTo : PathCommand(
        command = "L"
    )
}
