package com.zendelix.sdk.api.avalanchereport;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A Glide model for the avalanche danger icon: a mountain in the colour of the danger level (0 = not
 * rated, 1 to 5), split into the level below and the level above an altitude when the two differ.
 * The icon is drawn on the device (see {@code AvalancheIconLoaderFactory}).
 */
public class AvalancheIconImage
{
    private final int mBottom;
    private final int mTop;
    @Nullable
    private final String mAltitudeString;

    private AvalancheIconImage(Builder builder)
    {
        mBottom = builder.mBottom;
        mTop = builder.mTop;
        mAltitudeString = builder.mAltitudeString;
    }

    public int getBottom()
    {
        return mBottom;
    }

    public int getTop()
    {
        return mTop;
    }

    /**
     * The formatted altitude between the two levels, or null.
     */
    @Nullable
    public String getAltitudeString()
    {
        return mAltitudeString;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AvalancheIconImage)) {
            return false;
        }
        AvalancheIconImage other = (AvalancheIconImage) o;
        return mBottom == other.mBottom && mTop == other.mTop && Objects.equals(mAltitudeString, other.mAltitudeString);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mBottom, mTop, mAltitudeString);
    }

    /**
     * Also the icon's cache key.
     */
    @Override
    public String toString()
    {
        return "avalancheIcon://" + mBottom + "/" + mTop + "/" + mAltitudeString;
    }

    public static class Builder
    {
        private int mBottom;
        private int mTop;
        private String mAltitudeString;

        public Builder bottom(int level)
        {
            mBottom = level;
            return this;
        }

        public Builder top(int level)
        {
            mTop = level;
            return this;
        }

        public Builder altitudeString(@Nullable String altitude)
        {
            mAltitudeString = altitude;
            return this;
        }

        public AvalancheIconImage build()
        {
            return new AvalancheIconImage(this);
        }
    }
}
