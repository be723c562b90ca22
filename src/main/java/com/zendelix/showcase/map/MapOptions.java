/*
 * Holds an immutable set of map display settings that a page asks for: paddings, controls,
 * gestures, zoom range and status bar transparency. Instances come only from Builder.build, whose
 * private constructor copies every field of the builder, and toBuilder copies them all back so
 * that a page can change a few settings and build a new set. Every setting has a getter, a
 * prefixed setter and a short alias that delegates to that setter, and a few extra builder methods
 * write to existing fields under other names. defaultOptions ignores its Context and returns the
 * builder's defaults.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.view.View;

/**
 * How a page wants the shared map shown: paddings (pixels; a bottom padding of -1 is unset), which
 * controls and gestures are on, the zoom range (a max zoom of -1 is the map's own), and whether the
 * status bar above the map is transparent. Pages build theirs from {@link #defaultOptions(Context)}.
 */
public final class MapOptions
{
    public final int leftPadding;
    public final int topPadding;
    public final int rightPadding;
    /**
     * Defaults to -1; MapFragment passes it on unchanged when paddingEnabled is true.
     */
    public final int bottomPadding;
    /**
     * When false, MapFragment sets all four paddings to 0 and ignores the values above.
     */
    public final boolean paddingEnabled;
    public final boolean compassEnabled;
    public final boolean attributionEnabled;
    public final boolean logoEnabled;
    public final boolean showZoomButtons;
    public final boolean showScaleView;
    /**
     * Holds a View visibility constant; View.VISIBLE by default.
     */
    public final int copyrightVisibility;
    public final boolean rotateEnabled;
    public final boolean tiltEnabled;
    public final int minZoom;
    /**
     * Defaults to -1, while minZoom defaults to 0.
     */
    public final int maxZoom;
    public final boolean myLocationEnabled;
    public final boolean transparentStatusBar;

    /**
     * Copies each value, so changing the builder after build does not change an instance already
     * built.
     */
    private MapOptions(Builder builder)
    {
        leftPadding = builder.leftPadding;
        topPadding = builder.topPadding;
        rightPadding = builder.rightPadding;
        bottomPadding = builder.bottomPadding;
        paddingEnabled = builder.paddingEnabled;
        compassEnabled = builder.compassEnabled;
        attributionEnabled = builder.attributionEnabled;
        logoEnabled = builder.logoEnabled;
        showZoomButtons = builder.showZoomButtons;
        showScaleView = builder.showScaleView;
        copyrightVisibility = builder.copyrightVisibility;
        rotateEnabled = builder.rotateEnabled;
        tiltEnabled = builder.tiltEnabled;
        minZoom = builder.minZoom;
        maxZoom = builder.maxZoom;
        myLocationEnabled = builder.myLocationEnabled;
        transparentStatusBar = builder.transparentStatusBar;
    }

    /**
     * The context is not read; each call builds a new instance with the builder's defaults.
     */
    public static MapOptions defaultOptions(Context context)
    {
        return new Builder().build();
    }

    /** The same as {@link #defaultOptions(Context)}. */
    public static MapOptions defaultConfig(Context context)
    {
        return defaultOptions(context);
    }

    /**
     * For example, defaultOptions(context).toBuilder().setPaddingEnabled(false).build() differs
     * from the defaults only in paddingEnabled.
     */
    public Builder toBuilder()
    {
        Builder builder = new Builder();
        builder.leftPadding = leftPadding;
        builder.topPadding = topPadding;
        builder.rightPadding = rightPadding;
        builder.bottomPadding = bottomPadding;
        builder.paddingEnabled = paddingEnabled;
        builder.compassEnabled = compassEnabled;
        builder.attributionEnabled = attributionEnabled;
        builder.logoEnabled = logoEnabled;
        builder.showZoomButtons = showZoomButtons;
        builder.showScaleView = showScaleView;
        builder.copyrightVisibility = copyrightVisibility;
        builder.rotateEnabled = rotateEnabled;
        builder.tiltEnabled = tiltEnabled;
        builder.minZoom = minZoom;
        builder.maxZoom = maxZoom;
        builder.myLocationEnabled = myLocationEnabled;
        builder.transparentStatusBar = transparentStatusBar;
        return builder;
    }

    /**
     * A mutable holder whose setters return this for chaining; the fields below are the defaults
     * that defaultOptions yields.
     */
    public static final class Builder
    {
        private int leftPadding = 0;
        private int topPadding = 0;
        private int rightPadding = 0;
        /**
         * -1 rather than 0, unlike the other three paddings.
         */
        private int bottomPadding = -1;
        private boolean paddingEnabled = true;
        private boolean compassEnabled = true;
        private boolean attributionEnabled = true;
        private boolean logoEnabled = true;
        /**
         * Zoom buttons and the transparent status bar are the only settings that start out false.
         */
        private boolean showZoomButtons = false;
        private boolean showScaleView = true;
        private int copyrightVisibility = View.VISIBLE;
        private boolean rotateEnabled = true;
        private boolean tiltEnabled = true;
        private int minZoom = 0;
        private int maxZoom = -1;
        private boolean myLocationEnabled = true;
        private boolean transparentStatusBar = false;

        public int getLeftPadding() { return leftPadding; }

        /**
         * The prefixed setter does the work; the short form on the next line only delegates to it.
         */
        public Builder setLeftPadding(int value) { leftPadding = value; return this; }

        public Builder leftPadding(int value) { return setLeftPadding(value); }

        public int getTopPadding() { return topPadding; }

        public Builder setTopPadding(int value) { topPadding = value; return this; }

        public Builder topPadding(int value) { return setTopPadding(value); }

        public int getRightPadding() { return rightPadding; }

        public Builder setRightPadding(int value) { rightPadding = value; return this; }

        public Builder rightPadding(int value) { return setRightPadding(value); }

        public int getBottomPadding() { return bottomPadding; }

        public Builder setBottomPadding(int value) { bottomPadding = value; return this; }

        public Builder bottomPadding(int value) { return setBottomPadding(value); }

        public boolean isPaddingEnabled() { return paddingEnabled; }

        public Builder setPaddingEnabled(boolean value) { paddingEnabled = value; return this; }

        public Builder paddingEnabled(boolean value) { return setPaddingEnabled(value); }

        public boolean isCompassEnabled() { return compassEnabled; }

        public Builder setCompassEnabled(boolean value) { compassEnabled = value; return this; }

        public Builder compassEnabled(boolean value) { return setCompassEnabled(value); }

        public boolean isAttributionEnabled() { return attributionEnabled; }

        public Builder setAttributionEnabled(boolean value) { attributionEnabled = value; return this; }

        public Builder attributionEnabled(boolean value) { return setAttributionEnabled(value); }

        public boolean isLogoEnabled() { return logoEnabled; }

        public Builder setLogoEnabled(boolean value) { logoEnabled = value; return this; }

        public Builder logoEnabled(boolean value) { return setLogoEnabled(value); }

        public boolean isShowZoomButtons() { return showZoomButtons; }

        public Builder setShowZoomButtons(boolean value) { showZoomButtons = value; return this; }

        public Builder showZoomButtons(boolean value) { return setShowZoomButtons(value); }

        public boolean isShowScaleView() { return showScaleView; }

        public Builder setShowScaleView(boolean value) { showScaleView = value; return this; }

        public Builder showScaleView(boolean value) { return setShowScaleView(value); }

        public int getCopyrightVisibility() { return copyrightVisibility; }

        public Builder setCopyrightVisibility(int value) { copyrightVisibility = value; return this; }

        public Builder copyrightVisibility(int value) { return setCopyrightVisibility(value); }

        public boolean isRotateEnabled() { return rotateEnabled; }

        public Builder setRotateEnabled(boolean value) { rotateEnabled = value; return this; }

        public Builder rotateEnabled(boolean value) { return setRotateEnabled(value); }

        public boolean isTiltEnabled() { return tiltEnabled; }

        public Builder setTiltEnabled(boolean value) { tiltEnabled = value; return this; }

        public Builder tiltEnabled(boolean value) { return setTiltEnabled(value); }

        public int getMinZoom() { return minZoom; }

        public Builder setMinZoom(int value) { minZoom = value; return this; }

        public Builder minZoom(int value) { return setMinZoom(value); }

        public int getMaxZoom() { return maxZoom; }

        public Builder setMaxZoom(int value) { maxZoom = value; return this; }

        public Builder maxZoom(int value) { return setMaxZoom(value); }

        public boolean isMyLocationEnabled() { return myLocationEnabled; }

        public Builder setMyLocationEnabled(boolean value) { myLocationEnabled = value; return this; }

        public Builder myLocationEnabled(boolean value) { return setMyLocationEnabled(value); }

        public boolean isTransparentStatusBar() { return transparentStatusBar; }

        public Builder setTransparentStatusBar(boolean value) { transparentStatusBar = value; return this; }

        public Builder transparentStatusBar(boolean value) { return setTransparentStatusBar(value); }

        /**
         * Writes the left padding, whatever the layout direction.
         */
        public Builder setPaddingStart(int value) { return setLeftPadding(value); }

        public Builder setShowAttribution(boolean value) { return setAttributionEnabled(value); }

        public Builder setAttributionVisibility(int visibility) { return setAttributionEnabled(visibility == View.VISIBLE); }

        /**
         * Each call makes a new instance from the current values, so one builder can yield several
         * sets of options.
         */
        public MapOptions build() { return new MapOptions(this); }
    }
}
