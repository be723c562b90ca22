package com.zendelix.core.geometry;

/**
 * STAND-IN for the skyline library's bounding rectangle (the library can't be had here):
 * a latitude/longitude box that can be widened by a distance in metres.
 */
public final class BoundingRectangle {

    private static final double METRES_PER_DEGREE = 111320;

    public final double maxLat;
    public final double maxLon;
    public final double minLat;
    public final double minLon;

    /** Two opposite corners, in either order (callers hand north-east or south-west first). */
    public BoundingRectangle(double maxLat, double maxLon, double minLat, double minLon) {
        this.maxLat = Math.max(maxLat, minLat);
        this.maxLon = Math.max(maxLon, minLon);
        this.minLat = Math.min(maxLat, minLat);
        this.minLon = Math.min(maxLon, minLon);
    }

    /** The box widened on every side by the given metres (longitude degrees shrink towards the poles). */
    public BoundingRectangle expandBy(double metres) {
        double dLat = metres / METRES_PER_DEGREE;
        double cos = Math.max(0.01, Math.cos(Math.toRadians((maxLat + minLat) / 2)));
        double dLon = metres / (METRES_PER_DEGREE * cos);
        return new BoundingRectangle(Math.min(90, maxLat + dLat), Math.min(180, maxLon + dLon),
                Math.max(-90, minLat - dLat), Math.max(-180, minLon - dLon));
    }
}
