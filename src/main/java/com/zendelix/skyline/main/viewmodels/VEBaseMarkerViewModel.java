package com.zendelix.skyline.main.viewmodels;

import android.graphics.Bitmap;

import org.rajawali3d.math.vector.Vector3;

/**
 * A marker of the skyline view (a peak, a hut...): where it stands seen from the viewer, and the
 * bitmap of its label view that the 3-D label shows.
 */
public class VEBaseMarkerViewModel {

    /** Alignment value: the anchor at the view's start (left, or top). */
    public static final int ALIGN_START = 2;
    /** Alignment value: the view centred on the anchor. */
    public static final int ALIGN_CENTER = 1;

    public final String titleString;
    /** Distance from the viewer in metres. */
    public final double distance;
    public final SphericalCoordinate SphericalCoord;
    public Bitmap viewBitmap;
    public int viewBitmapWidth;
    public int viewBitmapHeight;
    /** Width of the drawn view inside the (wider) bitmap. */
    public int viewWidth;
    private final int mHorizontalAlignment;
    private final int mVerticalAlignment;
    private final double mRotation;

    public VEBaseMarkerViewModel(String title, double distance, SphericalCoordinate coordinate,
                                 int horizontalAlignment, int verticalAlignment, double rotation) {
        titleString = title;
        this.distance = distance;
        SphericalCoord = coordinate;
        mHorizontalAlignment = horizontalAlignment;
        mVerticalAlignment = verticalAlignment;
        mRotation = rotation;
    }

    /** Sets the label view's bitmap and the width of the view drawn inside it. */
    public void setViewBitmap(Bitmap bitmap, int drawnWidth) {
        viewBitmap = bitmap;
        viewBitmapWidth = bitmap.getWidth();
        viewBitmapHeight = bitmap.getHeight();
        viewWidth = drawnWidth;
    }

    public int getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public int getVerticalAlignment() {
        return mVerticalAlignment;
    }

    /** Turn of the label about the vertical axis, in degrees. */
    public double getRotation() {
        return mRotation;
    }

    /**
     * A direction seen from the viewer: azimuth clockwise from north and elevation above the
     * horizon in degrees, and the distance.
     */
    public static class SphericalCoordinate {
        public final double azimuth;
        public final double elevation;
        public final double radius;

        public SphericalCoordinate(double azimuth, double elevation, double radius) {
            this.azimuth = azimuth;
            this.elevation = elevation;
            this.radius = radius;
        }

        /** In the scene's axes: y up, north along -z, east along +x. */
        public Vector3 toCartesian() {
            double az = Math.toRadians(azimuth), el = Math.toRadians(elevation);
            return new Vector3(radius * Math.cos(el) * Math.sin(az), radius * Math.sin(el),
                    -radius * Math.cos(el) * Math.cos(az));
        }
    }
}
