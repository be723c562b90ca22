package com.zendelix.sdk.api.staticmap;

import androidx.annotation.Nullable;

import com.zendelix.sdk.StaticMapModule;
import com.zendelix.sdk.api.image.BaseImageOptions;

import java.util.Objects;

/**
 * A Glide model for the static map image of one object (its geometry drawn on a map), used where
 * an object has no image of its own.
 */
public class StaticMapImage
    extends BaseImageOptions
{
    private final String mOoiId;

    private StaticMapImage(Builder builder)
    {
        super(builder);
        mOoiId = builder.mOoiId;
    }

    @Nullable
    public String getOoiId()
    {
        return mOoiId;
    }

    /**
     * The url of this image from the given module, or null if there is none.
     */
    @Nullable
    public String createUrl(StaticMapModule module)
    {
        return module.getStaticMapUrl(mOoiId, this);
    }

    public static Builder builder(String ooiId)
    {
        return new Builder().ooiId(ooiId);
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof StaticMapImage)) {
            return false;
        }
        StaticMapImage other = (StaticMapImage) o;
        return Objects.equals(mOoiId, other.mOoiId) && Objects.equals(mSize, other.mSize) && mWatermark == other.mWatermark && mEnableAlpha == other.mEnableAlpha;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mOoiId, mSize, mWatermark, mEnableAlpha);
    }

    public static class Builder
        extends BaseBuilder<Builder, StaticMapImage>
    {
        private String mOoiId;

        public Builder()
        {
        }

        public Builder(StaticMapImage image)
        {
            super(image);
            mOoiId = image.mOoiId;
        }

        public Builder ooiId(String ooiId)
        {
            mOoiId = ooiId;
            return this;
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        @Override
        public StaticMapImage build()
        {
            return new StaticMapImage(this);
        }
    }
}
