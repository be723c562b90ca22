/*
 * Draws a smooth curve through the points onto the receiving Path, one cubic Bezier per
 * neighbouring pair, with control points set from tangents scaled by tension. A segment whose
 * control point leaves the optional minY..maxY band becomes a straight line.
 */
@file:JvmName("HermitePathKt")

package com.zendelix.showcase.framework.membership

import android.graphics.Path
import android.graphics.PointF

@Suppress("unused")
fun Path.interpolatePointsWithHermite(interpolationPoints: List<PointF>, maxY: Float? = null, minY: Float? = null, tension: Float = 1f / 3f) {
    // An empty list adds nothing. A single point only moves the pen, because the loop then has no
    // segments.
    if (interpolationPoints.isEmpty()) {
        return
    }
    this.moveTo(interpolationPoints[0].x, interpolationPoints[0].y)
    for (i in 0 until interpolationPoints.lastIndex) {
        // For i == 0, prev wraps to the last point but is never read, because the first tangent is
        // one-sided.
        val prev = if (i == 0) interpolationPoints.size - 1 else (i - 1) % interpolationPoints.size
        val current = i % interpolationPoints.size
        val next = (i + 1) % interpolationPoints.size
        val prevPoint = interpolationPoints[prev]
        val currentPoint = interpolationPoints[current]
        val nextPoint = interpolationPoints[next]
        val deltaXFromCurrent: Float
        val deltaYFromCurrent: Float
        if (i > 0) {
            deltaXFromCurrent = (nextPoint.x - prevPoint.x) / 2f
            deltaYFromCurrent = (nextPoint.y - prevPoint.y) / 2f
        } else {
            deltaXFromCurrent = (nextPoint.x - currentPoint.x) / 2f
            deltaYFromCurrent = (nextPoint.y - currentPoint.y) / 2f
        }
        // Example with points (0,0), (10,10), (20,0) and tension 1/3: at i = 0 the tangent is
        // (5,5), so controlPoint1 is about (1.67,1.67).
        val controlPoint1 = PointF(currentPoint.x + deltaXFromCurrent * tension, currentPoint.y + deltaYFromCurrent * tension)
        if (maxY != null && controlPoint1.y > maxY) {
            this.lineTo(nextPoint.x, nextPoint.y)
        } else if (minY != null && controlPoint1.y < minY) {
            this.lineTo(nextPoint.x, nextPoint.y)
        } else {
            val secondNodeNextnextPoint = interpolationPoints[(next + 1) % interpolationPoints.size]
            val deltaXFromNext: Float
            val deltaYFromNext: Float
            // The last segment has no point after next, so its end tangent is one-sided. In the
            // example, (20,0) gives (10,0), so controlPoint2 is about (6.67,10).
            if (i < interpolationPoints.size - 2) {
                deltaXFromNext = (secondNodeNextnextPoint.x - currentPoint.x) / 2f
                deltaYFromNext = (secondNodeNextnextPoint.y - currentPoint.y) / 2f
            } else {
                deltaXFromNext = (nextPoint.x - currentPoint.x) / 2f
                deltaYFromNext = (nextPoint.y - currentPoint.y) / 2f
            }

            val controlPoint2 = PointF(nextPoint.x - deltaXFromNext * tension, nextPoint.y - deltaYFromNext * tension)
            if (maxY != null && controlPoint2.y > maxY) {
                this.lineTo(nextPoint.x, nextPoint.y)
            } else if (minY != null && controlPoint2.y < minY) {
                this.lineTo(nextPoint.x, nextPoint.y)
            } else {
                this.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, nextPoint.x, nextPoint.y)
            }
        }
    }
}
