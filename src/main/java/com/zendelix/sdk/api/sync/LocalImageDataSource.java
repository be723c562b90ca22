package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class LocalImageDataSource implements ModelLoaderFactory<OAImage, InputStream> {

    private final Context mContext;

    public LocalImageDataSource(final Context context) {
        mContext = context;
    }

    @Override
    public ModelLoader<OAImage, InputStream> build(MultiModelLoaderFactory factory) {
        // Asks Glide's combined factory for the loader of the same types, which buildLoadData
        // falls back to once a local id maps to a backend id.
        return new LocalOAImageLoader(mContext, factory.build(OAImage.class, InputStream.class));
    }

    @Override
    public void teardown() {
    }

    private static class LocalOAImageLoader implements ModelLoader<OAImage, InputStream> {

        private static final String LOCAL_IMAGE_URI_TEMPLATE = "local://image/%s";

        private final Context mContext;
        private final ModelLoader<OAImage, InputStream> mDefaultImageLoader;
        private final RepositoryManager mRepositoryManager;

        LocalOAImageLoader(final Context context, ModelLoader<OAImage, InputStream> defaultImageLoader) {
            mContext = context;
            mDefaultImageLoader = defaultImageLoader;
            mRepositoryManager = RepositoryManager.instance(context);
        }

        @Override
        public boolean handles(OAImage model) {
            // Glide only calls buildLoadData for models where this is true, so both local ids and
            // ids with an offline image reach it.
            return SyncUtils.isLocalId(model.mId) ||
                    mRepositoryManager.getOffline().hasOfflineImageId(model.mId);
        }

        @Override
        public LoadData<InputStream> buildLoadData(OAImage model, int width, int height, Options options) {
            BaseImageOptions.Size size = model.mSize;

            // With no size on the model, the size comes from maintainAspect applied to the target
            // width and height. The fetcher therefore always has a size to request.
            if (size == null) {
                OAImage baseImageOptions = model.newBuilder()
                        .maintainAspect(width, height)
                        .build();

                size = baseImageOptions.mSize;
            }

            // Map local image ids to backend ids, if there is no offline image
            // with that id (in that case, LocalStreamFetcher is used)
            if (mDefaultImageLoader != null && SyncUtils.isLocalId(model.mId) &&
                    !mRepositoryManager.getOffline().hasOfflineImageId(model.mId)) {
                List<String> newIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(model.mId));

                // If the mapping fails or returns more than one id, control falls through and the
                // local fetcher is used with the original id.
                if (newIds != null && newIds.size() == 1) {
                    // Rebuild the image object with the new id
                    OAImage newModel = model.newBuilder()
                            .id(newIds.get(0))
                            .build();

                    return mDefaultImageLoader.buildLoadData(newModel, width, height, options);
                }
            }

            String uriString = String.format(Locale.ENGLISH, LOCAL_IMAGE_URI_TEMPLATE, model.mId);
            GlideUrl key = new GlideUrl(uriString);
            return new LoadData<InputStream>(key, new LocalStreamFetcher(mContext, model.mId, size));
        }

    }

    private static class LocalStreamFetcher implements DataFetcher<InputStream> {

        private final Context mContext;
        private final String mId;
        private final BaseImageOptions.Size mSize;
        private BaseRequest<Bitmap> mImageRequest;

        LocalStreamFetcher(final Context context, final String id, final BaseImageOptions.Size size) {
            mContext = context;
            mId = id;
            mSize = size;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            // Requests a bitmap of the chosen size for the id; the request is kept so cancel can
            // stop it.
            mImageRequest = RepositoryManager
                    .instance(mContext)
                    .loadImage(mId, mSize.getWidth(), mSize.getHeight());

            mImageRequest.async(bitmap -> {
                // A null or recycled bitmap counts as a failure and is reported through
                // onLoadFailed with an IOException naming the id.
                if (bitmap != null && !bitmap.isRecycled()) {
                    callback.onDataReady(StreamUtils.bitmapAsInputStream(bitmap, true));
                } else {
                    callback.onLoadFailed(new IOException("Local image with id " + mId + " could not be loaded"));
                }
            });

        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {
            // Clears the field after cancelling, so a second call does nothing.
            if (mImageRequest != null) {
                mImageRequest.cancel();
                mImageRequest = null;
            }
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Tells Glide the data comes from a local disk source, not a remote one.
            return DataSource.DATA_DISK_CACHE;
        }

    }

}
