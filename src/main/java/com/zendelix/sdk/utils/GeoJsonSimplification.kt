/*
 * Reduces a polyline of ApiLocation points to fewer points that keep its shape, for a tolerance
 * given in meters. simplify turns that tolerance into a squared tolerance in degrees, then runs
 * Douglas-Peucker alone or after a radial-distance thinning pass. Both passes keep the first
 * point, the last point and the input order.
 */
package com.zendelix.sdk.utils

import android.graphics.PointF
import com.zendelix.sdk.objects.ApiLocation
import kotlin.jvm.JvmStatic
import kotlin.math.cos

/**
 * Polyline simplification using radial distance and Douglas-Peucker reduction.
 */
object GeoJsonSimplification {

    @JvmStatic
    @JvmOverloads
    fun simplify(
        points: List<ApiLocation>,
        toleranceInMeters: Double = 1.0,
        highQuality: Boolean = false,
    ): List<ApiLocation> {
        // With two or fewer points there is nothing to drop, so the same list is returned; this
        // also keeps the radial pass from reading points[1] on a shorter list.
        if (points.size <= 2) {
            return points
        }

        val lat = points.first().latitude
        // Meters become degrees at about 111 km per degree, scaled by the cosine of the first
        // point's latitude: 1 m at latitude 0 gives about 9.0e-6 degrees. Squaring lets both
        // passes compare squared distances.
        val toleranceLat = (toleranceInMeters / (cos(lat * Math.PI / 180) * 111 * 1000)).toFloat()
        val tolerance = toleranceLat * toleranceLat

        return if (highQuality) {
            simplifyDouglasPeucker(points, tolerance)
        } else {
            simplifyDouglasPeucker(simplifyRadialDistance(points, tolerance), tolerance)
        }
    }

    /**
     * Keeps a point only when it lies farther than tolerance from the last kept point, then
     * appends the final input point if it was not the last one kept.
     */
    private fun simplifyRadialDistance(points: List<ApiLocation>, tolerance: Float): List<ApiLocation> {
        var point: ApiLocation? = points.firstOrNull() ?: return points

        val newPoints = mutableListOf(point!!)
        var point1 = points[1]

        for (i in 1 until points.size) {
            point1 = points[i]

            if (getSqDist(point1, point!!) > tolerance) {
                newPoints.add(point1)
                point = point1
            }
        }

        if (point != point1) {
            newPoints.add(point1)
        }

        return newPoints
    }

    private fun simplifyDouglasPeucker(points: List<ApiLocation>, tolerance: Float): List<ApiLocation> {
        val point = points.firstOrNull() ?: return points
        val lastPoint: Int = points.size - 1

        val newPoints = mutableListOf(point)

        simplifyDPStep(points, 0, lastPoint, tolerance, newPoints)
        newPoints.add(points[lastPoint])

        return newPoints
    }

    /**
     * The farthest point beyond tolerance is kept; the left part recurses before it is added and
     * the right part after, so simplified stays in input order.
     */
    private fun simplifyDPStep(points: List<ApiLocation>, first: Int, last: Int, tolerance: Float, simplified: MutableList<ApiLocation>) {
        var maxSqDist: Float = tolerance
        var index = 0

        if (last - first <= 1) {
            return
        }

        for (i in (first + 1) until last) {
            val sqDist = getSQSegDist(points[i], points[first], points[last])

            if (sqDist > maxSqDist) {
                index = i
                maxSqDist = sqDist
            }
        }

        if (maxSqDist > tolerance) {
            if (index - first > 1) {
                simplifyDPStep(points, first, index, tolerance, simplified)
            }

            simplified.add(points[index])

            if (last - index > 1) {
                simplifyDPStep(points, index, last, tolerance, simplified)
            }
        }
    }

    /**
     * Projects p onto segment p1-p2 (latitude as x, longitude as y), clamping t to the segment:
     * p1=(0,0), p2=(2,0), p=(1,1) gives t=0.5, closest (1,0), result 1.
     */
    private fun getSQSegDist(p: ApiLocation, p1: ApiLocation, p2: ApiLocation): Float {
        val point = PointF(p.latitude.toFloat(), p.longitude.toFloat())
        val point1 = PointF(p1.latitude.toFloat(), p1.longitude.toFloat())
        val point2 = PointF(p2.latitude.toFloat(), p2.longitude.toFloat())

        var x = point1.x
        var y = point1.y

        var dx = point2.x - x
        var dy = point2.y - y

        // For a zero-length segment the projection is skipped and the distance is measured to p1.
        if (dx != 0f || dy != 0f) {
            val t = ((point.x - x) * dx + (point.y - y) * dy) / (dx * dx + dy * dy)

            if (t > 1) {
                x = point2.x
                y = point2.y
            } else if (t > 0) {
                x += dx * t
                y += dy * t
            }
        }

        dx = point.x - x
        dy = point.y - y

        return dx * dx + dy * dy
    }

    private fun getSqDist(pointA: ApiLocation, pointB: ApiLocation): Float {
        val dx = pointA.latitude.toFloat() - pointB.latitude.toFloat()
        val dy = pointA.longitude.toFloat() - pointB.longitude.toFloat()

        return dx * dx + dy * dy
    }
}
