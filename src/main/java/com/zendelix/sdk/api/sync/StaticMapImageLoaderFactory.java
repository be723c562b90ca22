/*
 * Plugs StaticMapImage models into Glide. The factory obtains Glide's loader for GlideUrl streams
 * from the multi-model factory and hands it, with the context and StaticMapModule, to a
 * StaticMapImageLoader. For each load, the loader fits the model to the requested size, replaces
 * its local ooi id with the backend id, builds the map URL and delegates the download to that URL
 * loader.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.StaticMapModule;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

public class StaticMapImageLoaderFactory implements ModelLoaderFactory<StaticMapImage, InputStream> {

    private final Context mContext;
    private final StaticMapModule mStaticMapModule;

    public StaticMapImageLoaderFactory(@NonNull Context context, @NonNull StaticMapModule staticMapModule) {
        mContext = context;
        mStaticMapModule = staticMapModule;
    }

    @Override
    public ModelLoader<StaticMapImage, InputStream> build(MultiModelLoaderFactory multiFactory) {
        // Reuses whatever loader Glide has registered for GlideUrl to InputStream, so the actual
        // HTTP fetch and its caching stay with Glide.
        ModelLoader<GlideUrl, InputStream> urlLoader = multiFactory.build(GlideUrl.class, InputStream.class);
        return new StaticMapImageLoader(mContext, mStaticMapModule, urlLoader);
    }

    @Override
    public void teardown() {
        // Do nothing.
    }

    public static class StaticMapImageLoader implements ModelLoader<StaticMapImage, InputStream> {

        private final RepositoryManager mRepositoryManager;
        private final StaticMapModule mStaticMapModule;

        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        public StaticMapImageLoader(@NonNull Context context,
                @NonNull StaticMapModule staticMapModule,
                @NonNull ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {
            // Resolves the RepositoryManager once per loader from the context; it maps local ooi
            // ids to backend ids on every load.
            mRepositoryManager = RepositoryManager.instance(context);
            mStaticMapModule = staticMapModule;
            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        @Override
        public LoadData<InputStream> buildLoadData(
                StaticMapImage model,
                int width,
                int height,
                Options options) {
            StaticMapImage mappedModel = model;
            // Resizes only when Glide asks for a concrete size in at least one dimension. A model
            // without a size keeps its aspect within width and height, while one with a size keeps
            // its operation with the new dimensions; e.g. 300 by 200 on a sizeless model becomes
            // maintainAspect(300, 200).
            if (height != Target.SIZE_ORIGINAL || width != Target.SIZE_ORIGINAL) {
                if (model.mSize == null) {
                    mappedModel = model.newBuilder()
                            .maintainAspect(width, height)
                            .build();
                } else {
                    mappedModel = model.newBuilder()
                            .specificOperation(model.mSize.getOperation(), width, height)
                            .build();
                }
            }

            // Returning null means no load data for this model; it happens when there is no ooi
            // id, when the id mapping does not give exactly one backend id, or when no URL can be
            // created.
            if (mappedModel.getOoiId() == null) {
                return null;
            }

            List<String> backendIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(mappedModel.getOoiId()));
            if (backendIds == null || backendIds.size() != 1) {
                return null;
            }

            // The URL must be built from the backend id, so the mapped id replaces the local one
            // before createUrl().
            mappedModel = mappedModel.newBuilder()
                    .ooiId(backendIds.get(0))
                    .build();

            String url = mappedModel.createUrl(mStaticMapModule);
            if (url == null) {
                return null;
            }

            GlideUrl glideUrl = new GlideUrl(url);
            return mDefaultUrlModelLoader.buildLoadData(glideUrl, width, height, options);
        }

        @Override
        public boolean handles(StaticMapImage model) {
            // Claims every StaticMapImage, so unusable models are filtered out in buildLoadData by
            // returning null rather than here.
            return true;
        }
    }
}
