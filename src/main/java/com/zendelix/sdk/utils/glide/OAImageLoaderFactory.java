package com.zendelix.sdk.utils.glide;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.ImageModule;
import com.zendelix.sdk.OAImage;

import java.io.InputStream;

/**
 * The default Glide loader of {@link OAImage}s: the image url comes from the {@link ImageModule}
 * (the image server of the configured API server) and is fetched by Glide's url loader. Ids that
 * are not numeric are urls already; a non-http one (a file or content uri) goes to Glide's uri loader.
 */
public class OAImageLoaderFactory implements ModelLoaderFactory<OAImage, InputStream> {

    private final ImageModule mImageModule;

    public OAImageLoaderFactory(@NonNull ImageModule imageModule) {
        mImageModule = imageModule;
    }

    @Override
    public ModelLoader<OAImage, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new OAImageLoader(mImageModule, multiFactory.build(GlideUrl.class, InputStream.class),
                multiFactory.build(Uri.class, InputStream.class));
    }

    @Override
    public void teardown() {
    }

    private static class OAImageLoader implements ModelLoader<OAImage, InputStream> {

        private final ImageModule mImageModule;
        private final ModelLoader<GlideUrl, InputStream> mUrlLoader;
        private final ModelLoader<Uri, InputStream> mUriLoader;

        OAImageLoader(ImageModule imageModule, ModelLoader<GlideUrl, InputStream> urlLoader, ModelLoader<Uri, InputStream> uriLoader) {
            mImageModule = imageModule;
            mUrlLoader = urlLoader;
            mUriLoader = uriLoader;
        }

        @Override
        public boolean handles(@NonNull OAImage model) {
            return model.mId != null && !model.mId.isEmpty();
        }

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull OAImage model, int width, int height, @NonNull Options options) {
            // Without a size of its own, the image is asked in the size of the Glide target.
            OAImage image = model;
            if (model.mSize == null && width > 0 && height > 0 && width != Target.SIZE_ORIGINAL && height != Target.SIZE_ORIGINAL) {
                image = model.newBuilder().maintainAspect(width, height).build();
            }
            String url = mImageModule.getImageUrl(image.mId, image);
            if (url == null) {
                return null;
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return mUrlLoader.buildLoadData(new GlideUrl(url), width, height, options);
            }
            Uri uri = Uri.parse(url);
            return mUriLoader.handles(uri) ? mUriLoader.buildLoadData(uri, width, height, options) : null;
        }
    }
}
