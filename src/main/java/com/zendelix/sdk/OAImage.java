/*
 * An image model made of an id plus the size, watermark and alpha options inherited from
 * BaseImageOptions. The constructor is private, so every instance comes from Builder.build().
 * Equality and hashing use the id together with those options, so two images that differ in any of
 * them are distinct models.
 */
package com.zendelix.sdk;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.objects.IdObject;

import java.util.Objects;

/**
 * A Glide model for an image of the image server, by its id (or, for ids that are not numeric, an
 * image url), with the size and format options of its url. Load it with {@code OAGlide}.
 */
public class OAImage
    extends BaseImageOptions
{
    @Nullable
    public final String mId;

    private OAImage(Builder builder)
    {
        super(builder);
        mId = builder.mId;
    }

    public static Builder builder(@Nullable String id)
    {
        return new Builder().id(id);
    }

    /**
     * A null IdObject gives a builder whose id is null.
     */
    public static Builder builder(@Nullable IdObject image)
    {
        return builder(image != null ? image.getId() : null);
    }

    /**
     * Copies this image's id and options into a new builder, so a variant can be built while this
     * instance stays unchanged.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof OAImage)) {
            return false;
        }
        OAImage other = (OAImage) o;
        // Only id, size, watermark and alpha are compared; hashCode below hashes the same four, so
        // equal images hash alike.
        return Objects.equals(mId, other.mId) && Objects.equals(mSize, other.mSize) && mWatermark == other.mWatermark && mEnableAlpha == other.mEnableAlpha;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mId, mSize, mWatermark, mEnableAlpha);
    }

    @Override
    public String toString()
    {
        // Only the id and the size value are printed; a missing size prints as null.
        return "OAImage{id=" + mId + ", size=" + (mSize != null ? mSize.value() : null) + "}";
    }

    public static class Builder
        extends BaseBuilder<Builder, OAImage>
    {
        private String mId;

        public Builder()
        {
        }

        /**
         * Takes the inherited options through the super constructor, then copies the id.
         */
        public Builder(OAImage image)
        {
            super(image);
            mId = image.mId;
        }

        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        @Override
        public OAImage build()
        {
            return new OAImage(this);
        }
    }
}
