/*
 * Builds Glide requests for avalanche icons, list images and full-screen images. The list and
 * full-screen loaders reduce an optional IdObject to its id. They load that image by id, or the
 * static map for defaultImageId when there is no id. The full-screen request uses the list request
 * for the same ids as its thumbnail. Target sizes come from computeImageSize, which fits a 16:9
 * box to the narrower screen side and at most half the screen height. When preventPortrait is set,
 * portrait results are padded to that box's ratio by drawing the fitted image centered over a
 * blurred, cropped copy of itself.
 */
package com.zendelix.showcase.content.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.objects.IdObject;

import java.security.MessageDigest;

public class ImageLoader {

	// Avalanche statics. -------------------------------------------------------------------------------------------- //

	public static GlideRequest<Drawable> loadAvalancheIcon(@NonNull final Context context, @NonNull final GlideRequests glide, final int bottomLevel, final int topLevel, @Nullable final Integer elevation) {
		// With no elevation, elevationString stays null and is handed to the icon builder as null.
		String elevationString = null;
		if (elevation != null) {
			elevationString = FormatterFactory.of(context).createAltitudeFormatter().formatAltitudeInt(elevation);
		}

		return glide
				.load(AvalancheIconImage.builder()
						.bottom(bottomLevel).top(topLevel).altitudeString(elevationString)
						.build())
				.priority(Priority.NORMAL)
				.dontTransform();
	}

	// List mode. ---------------------------------------------------------------------------------------------------- //

	public static GlideRequest<Drawable> loadListImage(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable IdObject image) {
		// The public list entry never asks for portrait padding; only loadListImageFor exposes
		// that flag inside the package.
		return loadListImageFor(context, glide, defaultImageId, imageCachingId, image, false);
	}

	static GlideRequest<Drawable> loadListImageFor(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable IdObject image, boolean preventPortrait) {
		String imageId = null;
		if (image != null) {
			imageId = image.getId();
		}

		return loadListImageById(context, glide, defaultImageId, imageCachingId, imageId, preventPortrait);
	}

	private static GlideRequest<Drawable> loadListImageById(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable String imageId, boolean preventPortrait) {
		// The width comes from a dimension resource; maintainAspectWidth takes only a width, so
		// the height follows the source image.
		final int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width_max);

		Object baseImage;
		if (imageId != null) {
			baseImage = OAImage.builder(imageId)
					.maintainAspectWidth(imageWidth).build();
		} else {
			baseImage = StaticMapImage.builder(defaultImageId)
					.maintainAspectWidth(imageWidth).build();
		}

		// Integer.MIN_VALUE for both sides is Glide's original-size value, so the request is not
		// sized to the target view.
		GlideRequest<Drawable> request = glide.load(baseImage)
				.priority(Priority.LOW)
				.dontTransform()
				.override(Integer.MIN_VALUE, Integer.MIN_VALUE);

		// Only the static-map fallback gets this signature: its ObjectKey joins the cache key, so
		// different caching ids for the same map get separate cache entries.
		if (imageCachingId != null && imageId == null) {
			// Switch signature based on the caching id.
			request = request.signature(new ObjectKey(imageCachingId));
		}

		if (preventPortrait) {
			// The ratio is recomputed from the clamped box: on a 1920x1080 landscape screen the
			// box is 1080x540, so the padding ratio becomes 2.0 rather than 16:9.
			float aspectRatio = 16.f / 9.f;
			int[] sizes = computeImageSize(context, aspectRatio);
			aspectRatio = sizes[0] / (float) sizes[1];

			// transform comes after dontTransform because dontTransform clears earlier
			// transformations, so this one is kept.
			request = request.transform(new KeepPortraitTransformation(context, aspectRatio));
		}

		return request;
	}

	// Full screen mode. --------------------------------------------------------------------------------------------- //

	public static GlideRequest<Drawable> loadFullImage(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable IdObject image) {
		return loadFullImageFor(context, glide, defaultImageId, imageCachingId, image, false);
	}

	public static GlideRequest<Drawable> loadFullImageFor(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable IdObject image, boolean preventPortrait) {
		String imageId = null;
		if (image != null) {
			imageId = image.getId();
		}

		return loadThumbnailImage(context, glide, defaultImageId, imageCachingId, imageId, preventPortrait);
	}

	/** The full-screen image of an object, or its static map when it has no image. */
	public static GlideRequest<Drawable> loadImageById(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable IdObject image) {
		return loadFullImage(context, glide, defaultImageId, imageCachingId, image);
	}

	public static GlideRequest<Drawable> loadFullImageById(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable String imageId) {
		return loadThumbnailImage(context, glide, defaultImageId, imageCachingId, imageId, false);
	}

	/**
	 * Used for full-screen loading. Both bounds of maintainAspect are the larger box side, e.g.
	 * 1080 for a 1080x608 box, so the requested image fits a 1080-pixel square.
	 */
	private static GlideRequest<Drawable> loadThumbnailImage(@NonNull Context context, @NonNull GlideRequests glide, @Nullable String defaultImageId, @Nullable String imageCachingId, @Nullable String imageId, boolean preventPortrait) {
		float aspectRatio = 16.f / 9.f;
		int[] sizes = computeImageSize(context, aspectRatio);
		aspectRatio = sizes[0] / (float) sizes[1];
		final int imageMaximumWidth = Math.max(sizes[0], sizes[1]);

		Object baseImage;
		if (imageId != null) {
			baseImage = OAImage.builder(imageId)
					.maintainAspect(imageMaximumWidth, imageMaximumWidth).build();
		} else {
			baseImage = StaticMapImage.builder(defaultImageId)
					.maintainAspect(imageMaximumWidth, imageMaximumWidth).build();
		}

		// The thumbnail is the list-mode request for the same ids, shown until the larger image
		// arrives and then cross-faded away.
		GlideRequest<Drawable> request = glide.load(baseImage)
				.thumbnail(loadListImageById(context, glide, defaultImageId, imageCachingId, imageId, preventPortrait))
				.priority(Priority.LOW)
				.dontTransform()
				.transition(DrawableTransitionOptions.withCrossFade())
				.override(Integer.MIN_VALUE, Integer.MIN_VALUE);

		if (imageCachingId != null && imageId == null) {
			// Switch signature based on the caching id.
			request = request.signature(new ObjectKey(imageCachingId));
		}

		// The padding ratio here is the same clamped box ratio that the thumbnail request
		// computes.
		if (preventPortrait) {
			request = request.transform(new KeepPortraitTransformation(context, aspectRatio));
		}

		return request;
	}

	// Misc tools. --------------------------------------------------------------------------------------------------- //

	public static int[] getImageSizes(Context context) {
		// Public access to the same 16:9 box used internally, as {width, height}.
		return computeImageSize(context, 16.f / 9.f);
	}

	/**
	 * Example on a 1080x1920 portrait screen: width 1080, cap round(1920 * 0.5) = 960, y =
	 * round(1080 / 1.778) = 608, result {1080, 608}.
	 */
	private static int[] computeImageSize(Context context, float aspectRatio) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final int screenHeight = displayMetrics.heightPixels;
		int screenWidth = displayMetrics.widthPixels;
		// For landscape mode.
		if (screenWidth > screenHeight) {
			screenWidth = screenHeight;
		}

		final int maxResolutionY = Math.round(screenHeight * .5f);

		final int y = Math.round((float) screenWidth / aspectRatio);
		return new int[]{screenWidth, Math.min(y, maxResolutionY)};
	}

	// Image-processing tools. --------------------------------------------------------------------------------------- //

	private static class KeepPortraitTransformation extends BitmapTransformation {

		/**
		 * Only these bytes feed the disk cache key, so aspectRatio does not take part in it.
		 */
		private static final byte[] ID_BYTES = "com.zendelix.showcase.content.images.KeepPortraitTransformation".getBytes(CHARSET);

		private final Context context;
		private final float aspectRatio;

		public KeepPortraitTransformation(Context context, float aspectRatio) {
			this.context = context.getApplicationContext();
			this.aspectRatio = aspectRatio;
		}

		@Override
		protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
			// aspectRatio is NaN only when both computed sizes were 0 (0 / 0); the bitmap is then
			// returned untouched.
			if (!Float.isNaN(aspectRatio)) {
				// Only portrait outputs are padded; square or landscape outputs pass through
				// unchanged.
				if (outHeight > outWidth) {
					// Example: outHeight 800 at ratio 1.776 gives a 1421x800 box; fitCenter fits
					// the image inside it, and the blurred copy is center-cropped to fill the
					// whole box.
					final int squareWidth = Math.round(outHeight * aspectRatio);
					final Bitmap squared = TransformationUtils.fitCenter(pool, toTransform, squareWidth, outHeight);
					// The blur starts from the untransformed source, not the fitted bitmap, so the
					// background shows the full picture enlarged by the crop.
					final Bitmap blur = blurBitmap(context, toTransform);
					Bitmap background = TransformationUtils.centerCrop(pool, blur, squareWidth, outHeight);
					return overlayBitmap(background, squared);
				}
			}

			return toTransform;
		}

		@Override
		public boolean equals(Object o) {
			// Every instance equals every other and hashCode is constant, matching the disk cache
			// key, which ignores aspectRatio too.
			if (o instanceof KeepPortraitTransformation) {
				return true;
			}

			return false;
		}

		@Override
		public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
			messageDigest.update(ID_BYTES);
		}

		@Override
		public int hashCode() {
			return 2007368642;
		}
	}

	/**
	 * The source is shrunk to 40% before blurring with a 15-pixel radius, so the blur looks
	 * stronger and costs less. The RenderScript objects are destroyed once the result is copied out.
	 */
	private static Bitmap blurBitmap(Context context, Bitmap source) {
		final float scale = .4f;
		final float radius = 15;

		Bitmap smaller = Bitmap.createScaledBitmap(source,
				Math.round(source.getWidth() * scale),
				Math.round(source.getHeight() * scale),
				false);
		// output is a same-sized copy of the shrunk bitmap that serves as the blur's target
		// allocation.
		Bitmap output = Bitmap.createBitmap(smaller);

		RenderScript rs = RenderScript.create(context);
		// U8_4 is four unsigned bytes per pixel, the layout of an ARGB_8888 bitmap;
		// ScriptIntrinsicBlur accepts radii up to 25, so 15 is within range.
		ScriptIntrinsicBlur intrin = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, smaller);
		Allocation tmpOut = Allocation.createFromBitmap(rs, output);
		intrin.setRadius(radius);
		intrin.setInput(tmpIn);
		intrin.forEach(tmpOut);
		tmpOut.copyTo(output);
		tmpIn.destroy();
		tmpOut.destroy();
		intrin.destroy();
		rs.destroy();

		return output;
	}

	/**
	 * The canvas takes the background's size and config. The background is drawn at the origin,
	 * and the foreground is centered horizontally and aligned to the top. For example, a 533-wide
	 * foreground on a 1421-wide canvas starts at x = 444.
	 */
	private static Bitmap overlayBitmap(Bitmap background, Bitmap foreground) {
		Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(),
				background.getConfig());
		Canvas canvas = new Canvas(bmOverlay);

		Matrix matrix = new Matrix();
		canvas.drawBitmap(background, matrix, null);
		canvas.drawBitmap(foreground, (canvas.getWidth() / 2f) - (foreground.getWidth() / 2f), 0f, null);

		return bmOverlay;
	}
}
