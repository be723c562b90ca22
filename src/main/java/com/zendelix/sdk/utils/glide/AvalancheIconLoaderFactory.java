/*
 * Supplies Glide with a loader that draws avalanche danger icons locally instead of fetching them.
 * build returns a loader that pairs each model with an IconDrawer sized to the request, and Glide
 * calls the drawer's loadData to get the finished bitmap. Colours come from colorOf, which maps a
 * danger level to the palette. Nothing is held between loads, so teardown, cleanup and cancel have
 * nothing to release.
 */
package com.zendelix.sdk.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;

/**
 * Draws {@link AvalancheIconImage}s: a mountain in the colours of the European danger scale, split
 * at half height into the level below and above the altitude when the levels differ, with the
 * altitude written at the split.
 */
public class AvalancheIconLoaderFactory implements ModelLoaderFactory<AvalancheIconImage, Bitmap> {

    /**
     * Pixel side used when Glide gives no positive target size, including its SIZE_ORIGINAL
     * marker, which is negative.
     */
    private static final int DEFAULT_SIZE = 96;
    // not rated, 1 low, 2 moderate, 3 considerable, 4 high, 5 very high
    private static final int[] LEVEL_COLORS = {0xFFBDBDBD, 0xFFCCFF66, 0xFFFFFF00, 0xFFFF9900, 0xFFFF0000, 0xFF000000};

    @Override
    public ModelLoader<AvalancheIconImage, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<AvalancheIconImage, Bitmap>() {
            @Override
            public LoadData<Bitmap> buildLoadData(@NonNull AvalancheIconImage model, int width, int height, @NonNull Options options) {
                // The model itself is the cache key, so cache hits rest on the model's equals and
                // hashCode; a width of 0 with a height of 48 yields a 96 by 48 bitmap.
                return new LoadData<>(new ObjectKey(model), new IconDrawer(model, width > 0 ? width : DEFAULT_SIZE, height > 0 ? height : DEFAULT_SIZE));
            }

            @Override
            public boolean handles(@NonNull AvalancheIconImage model) {
                // Every model is accepted, since colorOf turns any level into a colour.
                return true;
            }
        };
    }

    @Override
    public void teardown() {
    }

    static int colorOf(int level) {
        // Levels outside 0 to 5, such as -1 or 7, fall back to the colour at index 0 rather than
        // throwing.
        return LEVEL_COLORS[level >= 0 && level < LEVEL_COLORS.length ? level : 0];
    }

    private static class IconDrawer implements DataFetcher<Bitmap> {

        private final AvalancheIconImage mIcon;
        private final int mWidth;
        private final int mHeight;

        IconDrawer(AvalancheIconImage icon, int width, int height) {
            mIcon = icon;
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Path mountain = new Path();
            mountain.moveTo(0, mHeight);
            mountain.lineTo(mWidth / 2f, 0);
            mountain.lineTo(mWidth, mHeight);
            mountain.close();

            paint.setColor(colorOf(mIcon.getBottom()));
            canvas.drawPath(mountain, paint);
            if (mIcon.getTop() != mIcon.getBottom()) {
                canvas.save();
                // Clipping to the upper half repaints only the part above the split in the top
                // level's colour; restore lifts the clip before the divider and label are drawn.
                canvas.clipRect(0, 0, mWidth, mHeight / 2f);
                paint.setColor(colorOf(mIcon.getTop()));
                canvas.drawPath(mountain, paint);
                canvas.restore();
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(Math.max(1f, mHeight / 48f));
                // At half height the triangle spans exactly from a quarter to three quarters of
                // the width, so the white divider runs edge to edge; for a height of 96 its stroke
                // is 2 px.
                canvas.drawLine(mWidth / 4f, mHeight / 2f, mWidth * 3 / 4f, mHeight / 2f, paint);
                if (mIcon.getAltitudeString() != null) {
                    // centred over the split, and smaller where the label would be wider than the icon
                    String altitude = mIcon.getAltitudeString();
                    paint.setColor(Color.BLACK);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(mHeight / 6f);
                    // Example: height 96, width 96 and a label measuring 100 px at size 16 give
                    // 16*96*0.9/100 = 13.8, which is below 16 and so is used.
                    paint.setTextSize(Math.min(paint.getTextSize(), paint.getTextSize() * mWidth * 0.9f / paint.measureText(altitude)));
                    // The baseline sits a quarter of the text size above the split, 48 - 3.5 =
                    // 44.5 in that example.
                    canvas.drawText(altitude, mWidth / 2f, mHeight / 2f - paint.getTextSize() / 4, paint);
                }
            }
            callback.onDataReady(bitmap);
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
