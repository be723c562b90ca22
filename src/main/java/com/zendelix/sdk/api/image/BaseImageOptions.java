package com.zendelix.sdk.api.image;

import java.util.Locale;

/**
 * Size and format options of an image on the image server, shared by the image models (an
 * {@code OAImage}, a static map). The size becomes one path segment of the image url:
 * {@code {w}x{h}} (fit into the box), {@code {w}x} (width, height follows) or {@code x{h}}.
 */
public abstract class BaseImageOptions
{
    /**
     * How the image is scaled to the size.
     */
    public enum Operation
    {
        /**
         * Fit into width x height, keeping the aspect ratio.
         */
        MAINTAIN_ASPECT,
        /**
         * Scale to the width, the height follows the aspect ratio.
         */
        MAINTAIN_ASPECT_WIDTH,
        /**
         * Scale to the height, the width follows the aspect ratio.
         */
        MAINTAIN_ASPECT_HEIGHT
    }

    /**
     * A requested image size.
     */
    public static final class Size
    {
        private final Operation mOperation;
        private final int mWidth;
        private final int mHeight;

        public Size(Operation operation, int width, int height)
        {
            mOperation = operation;
            mWidth = width;
            mHeight = height;
        }

        public Operation getOperation()
        {
            return mOperation;
        }

        public int getWidth()
        {
            return mWidth;
        }

        public int getHeight()
        {
            return mHeight;
        }

        /**
         * The size path segment of the image url.
         */
        public String value()
        {
            switch (mOperation) {
                case MAINTAIN_ASPECT_WIDTH:
                    return String.format(Locale.ENGLISH, "%dx", mWidth);
                case MAINTAIN_ASPECT_HEIGHT:
                    return String.format(Locale.ENGLISH, "x%d", mHeight);
                default:
                    return String.format(Locale.ENGLISH, "%dx%d", mWidth, mHeight);
            }
        }

        @Override
        public boolean equals(Object o)
        {
            return (o instanceof Size) && ((Size) o).mOperation == mOperation && ((Size) o).mWidth == mWidth && ((Size) o).mHeight == mHeight;
        }

        @Override
        public int hashCode()
        {
            return (mOperation.hashCode() * 31 + mWidth) * 31 + mHeight;
        }
    }

    /**
     * Null: the server's default size.
     */
    public final Size mSize;
    public final boolean mWatermark;
    /**
     * True: a png with alpha channel instead of a jpg.
     */
    public final boolean mEnableAlpha;

    protected BaseImageOptions(BaseBuilder<?, ?> builder)
    {
        mSize = builder.mSize;
        mWatermark = builder.mWatermark;
        mEnableAlpha = builder.mEnableAlpha;
    }

    /**
     * Setters of the options; B is the concrete builder, T the built model.
     */
    public static abstract class BaseBuilder<B extends BaseBuilder<B, T>, T extends BaseImageOptions>
    {
        protected Size mSize;
        protected boolean mWatermark;
        protected boolean mEnableAlpha;
        private int mWidth;
        private int mHeight;

        protected BaseBuilder()
        {
        }

        protected BaseBuilder(BaseImageOptions options)
        {
            mSize = options.mSize;
            mWatermark = options.mWatermark;
            mEnableAlpha = options.mEnableAlpha;
            if (mSize != null) {
                mWidth = mSize.getWidth();
                mHeight = mSize.getHeight();
            }
        }

        protected abstract B self();

        public abstract T build();

        public B size(Size size)
        {
            mSize = size;
            return self();
        }

        public B specificOperation(Operation operation, int width, int height)
        {
            mWidth = width;
            mHeight = height;
            return size(new Size(operation, width, height));
        }

        public B maintainAspect(int width, int height)
        {
            return specificOperation(Operation.MAINTAIN_ASPECT, width, height);
        }

        public B maintainAspectWidth(int width)
        {
            return specificOperation(Operation.MAINTAIN_ASPECT_WIDTH, width, 0);
        }

        public B maintainAspectHeight(int height)
        {
            return specificOperation(Operation.MAINTAIN_ASPECT_HEIGHT, 0, height);
        }

        /**
         * Sets the width; with a height set too, the image fits into both.
         */
        public B width(int width)
        {
            return mHeight > 0 ? maintainAspect(width, mHeight) : maintainAspectWidth(width);
        }

        /**
         * Sets the height; with a width set too, the image fits into both.
         */
        public B height(int height)
        {
            return mWidth > 0 ? maintainAspect(mWidth, height) : maintainAspectHeight(height);
        }

        public B watermark(boolean watermark)
        {
            mWatermark = watermark;
            return self();
        }

        public B alpha(boolean enableAlpha)
        {
            mEnableAlpha = enableAlpha;
            return self();
        }
    }
}
