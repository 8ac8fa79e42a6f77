/*
 * Keeps a stroke as a flat list of x, y pairs and turns it into a Path when it is drawn.
 */
package com.syvinor.shake.internal.view

import android.graphics.Path
import java.io.Serializable

/** One stroke: its colour, width and the points it passed through. */
class CanvasElement(val color: Int, val strokeWidth: Float) : Serializable {
    /**
     * Even indices hold x and odd indices hold y.
     */
    val points = ArrayList<Float>()

    fun add(x: Float, y: Float) {
        points.add(x)
        points.add(y)
    }

    fun toPath() = Path().apply {
        for (i in points.indices step 2) {
            if (i == 0) moveTo(points[0], points[1]) else lineTo(points[i], points[i + 1])
        }
        // A single point would draw nothing, so a 0.1 px segment gives its round cap a dot. An
        // empty stroke gives an empty path.
        if (points.size == 2) lineTo(points[0] + 0.1f, points[1])
    }
}
