/*
 * Turns an OAWaypointIcon model (icon name, icon class, colour) into an InputStream for Glide. It
 * resolves an icon class and then hands the download to the GlideUrl loader supplied by Glide's
 * MultiModelLoaderFactory. The factory builds a WaypointIconLoader, whose buildLoadData pairs a
 * cache key with a WaypointIconFetcher, and the fetcher does the work when Glide calls loadData. A
 * model that carries an icon class uses it directly; otherwise the platform's waypoint icon list
 * is fetched asynchronously and searched by icon name. The class and colour then become an icon
 * font URL for the delegate loader, and cancel and cleanup are forwarded to the request or
 * delegate fetcher that is active.
 */
package com.zendelix.sdk.api.sync;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.PlatformDataModule;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This ModelLoader handles {@link com.zendelix.sdk.objects.ooi.WaypointIcon.Name}s and icon classes. If no
 * {@link com.zendelix.sdk.objects.ooi.WaypointIcon#getIconClass()} is given, the icon class is looked up in the
 * waypoint icons of the platform by its name. The icon font image for the icon class is then loaded via URL with the
 * default image loader.
 */
public class WaypointIconLoaderFactory implements ModelLoaderFactory<WaypointIconLoaderFactory.OAWaypointIcon, InputStream> {

    /**
     * Passed on to every loader and fetcher this factory creates, where it both lists waypoint
     * icons and builds icon font URLs.
     */
    private final PlatformDataModule mPlatformDataModule;

    public WaypointIconLoaderFactory(PlatformDataModule platformDataModule) {
        mPlatformDataModule = platformDataModule;
    }

    @Override
    public ModelLoader<OAWaypointIcon, InputStream> build(MultiModelLoaderFactory multiFactory) {
        // The loader Glide has registered for GlideUrl to InputStream performs the final download,
        // so the icon goes through Glide's normal URL loading.
        return new WaypointIconLoader(mPlatformDataModule, multiFactory.build(GlideUrl.class, InputStream.class));
    }

    @Override
    public void teardown() {
        // Nothing to tear down
    }

    /**
     * Immutable model handed to Glide; the constructor is private, so instances come only from
     * Builder, and any of the three fields may be null.
     */
    public static class OAWaypointIcon {

        private final WaypointIcon.Name mIconName;
        private final String mIconClass;
        private final String mColor;

        public WaypointIcon.Name getIconName() {
            return mIconName;
        }

        public String getIconClass() {
            return mIconClass;
        }

        public String getColor() {
            return mColor;
        }

        @Override
        public String toString() {
            // This text becomes part of the IOException message when WaypointIconFetcher cannot
            // load the icon.
            return "OAWaypointIcon{" +
                    "mIconName" + mIconName +
                    ", mIconClass='" + mIconClass + '\'' +
                    ", mColor='" + mColor + '\'' +
                    '}';
        }

        private OAWaypointIcon(Builder builder) {
            this.mIconName = builder.mIconName;
            this.mIconClass = builder.mIconClass;
            this.mColor = builder.mColor;
        }

        /**
         * Gives a builder pre-filled with this icon's values, so a variant such as a different
         * colour can be built without changing this instance.
         */
        public Builder newBuilder() {
            return new Builder(this);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {

            private WaypointIcon.Name mIconName;
            private String mIconClass;
            private String mColor;

            public Builder() {

            }

            public Builder(OAWaypointIcon icon) {
                mIconName = icon.mIconName;
                mIconClass = icon.mIconClass;
                mColor = icon.mColor;
            }

            /**
             * A waypoint without an icon leaves the builder unchanged, so name and class values
             * set earlier are kept.
             */
            public Builder from(Waypoint waypoint) {
                if (waypoint.getIcon() == null) {
                    return this;
                }

                return from(waypoint.getIcon());
            }

            /**
             * Overwrites both name and class, even with null values, but leaves the colour
             * untouched; call color() separately.
             */
            public Builder from(WaypointIcon icon) {
                iconName(icon.getName());
                iconClass(icon.getIconClass());
                return this;
            }

            public Builder iconName(WaypointIcon.Name iconName) {
                mIconName = iconName;
                return this;
            }

            public Builder iconClass(String iconClass) {
                mIconClass = iconClass;
                return this;
            }

            public Builder color(String color) {
                mColor = color;
                return this;
            }

            /**
             * Performs no validation; a model with neither name nor class can be built, but
             * WaypointIconLoader.handles rejects it.
             */
            public OAWaypointIcon build() {
                return new OAWaypointIcon(this);
            }

        }

    }

    /**
     * Does no I/O itself; it only pairs a cache key with a fetcher.
     */
    private static class WaypointIconLoader implements ModelLoader<OAWaypointIcon, InputStream> {

        private static final String WAYPOINT_ICON_URI_TEMPLATE = "waypointIcon://%s/%d/%d";

        private final PlatformDataModule mPlatformDataModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultImageLoader;

        WaypointIconLoader(PlatformDataModule platformDataModule, ModelLoader<GlideUrl, InputStream> defaultImageLoader) {
            mPlatformDataModule = platformDataModule;
            mDefaultImageLoader = defaultImageLoader;
        }

        @Override
        public boolean handles(OAWaypointIcon oaWaypointIcon) {
            // A name or a class is required, because the fetcher needs one of them to reach an
            // icon class; a colour alone is rejected.
            return oaWaypointIcon.getIconName() != null || oaWaypointIcon.getIconClass() != null;
        }

        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(OAWaypointIcon model, int width, int height, Options options) {
            // Locale.ENGLISH keeps the %d output the same on every device locale, so an icon
            // always maps to the same key; width and height are part of the key, so each size is
            // cached separately.
            GlideUrl iconUrl = new GlideUrl(String.format(Locale.ENGLISH, WAYPOINT_ICON_URI_TEMPLATE,
                    model.getIconName() + "/" + model.getIconClass() + "/" + model.getColor(), width, height));
            return new ModelLoader.LoadData<>(iconUrl,
                    new WaypointIconFetcher(mPlatformDataModule, mDefaultImageLoader, model, width, height, options));
        }

    }

    /**
     * Created for each load by buildLoadData, so its mutable fields belong to that one request.
     */
    private static class WaypointIconFetcher implements DataFetcher<InputStream> {

        private final PlatformDataModule mPlatformDataModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultImageLoader;
        private final OAWaypointIcon mIcon;
        private final int mWidth;
        private final int mHeight;
        private final Options mOptions;

        /**
         * Set only when the name lookup is used; cancel() stops it and clears the field.
         */
        private BaseRequest<List<WaypointIcon>> mWaypointIconsRequest;
        /**
         * Set once the delegate load starts; cleanup and cancel are forwarded to its fetcher.
         */
        private ModelLoader.LoadData<InputStream> mDefaultLoadData;

        WaypointIconFetcher(PlatformDataModule platformDataModule, ModelLoader<GlideUrl, InputStream> defaultImageLoader,
                            OAWaypointIcon icon, int width, int height, Options options) {
            mPlatformDataModule = platformDataModule;
            mDefaultImageLoader = defaultImageLoader;
            mIcon = icon;
            mWidth = width;
            mHeight = height;
            mOptions = options;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            // An explicit icon class skips the platform lookup, and the delegate fetcher starts at
            // once.
            if (mIcon.getIconClass() != null) {
                loadWithDefaultLoader(mIcon.getIconClass(), priority, callback);
            } else {
                mWaypointIconsRequest = mPlatformDataModule.loadWaypointIcons();
                // Loading resumes in onResult, which reuses the priority and callback captured
                // here.
                mWaypointIconsRequest.async(new ResultListener<List<WaypointIcon>>() {
                    @Override
                    public void onResult(List<WaypointIcon> result) {
                        String iconClass = null;

                        // A null result is handled like no match: iconClass stays null and the
                        // load fails below.
                        if (result != null) {
                            for (WaypointIcon waypointIcon : result) {
                                // Takes the first entry whose name is the same reference (==) as
                                // the model's name, then stops searching.
                                if (mIcon.getIconName() == waypointIcon.getName()) {
                                    iconClass = waypointIcon.getIconClass();
                                    break;
                                }
                            }
                        }

                        loadWithDefaultLoader(iconClass, priority, callback);
                    }
                });
            }
        }

        private void loadWithDefaultLoader(String iconClass, Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            // A null class and a delegate that returns no LoadData both fall through to
            // onLoadFailed; otherwise the delegate fetcher takes over the callback.
            if (iconClass != null) {
                String iconUrl = mPlatformDataModule.iconFontIconUrl(IconFontIconQuery.builder()
                        .name(iconClass)
                        .color(mIcon.getColor())
                        .build());
                mDefaultLoadData = mDefaultImageLoader.buildLoadData(new GlideUrl(iconUrl), mWidth, mHeight, mOptions);
                if (mDefaultLoadData != null) {
                    mDefaultLoadData.fetcher.loadData(priority, callback);
                    return;
                }
            }

            callback.onLoadFailed(new IOException("Failed to load waypoint icon for: " + mIcon.toString()));
        }

        @Override
        public void cleanup() {
            // Nothing is released when no delegate was created, for example after a failed lookup.
            if (mDefaultLoadData != null) {
                mDefaultLoadData.fetcher.cleanup();
            }
        }

        @Override
        public void cancel() {
            // Both steps are needed because cancel can arrive during the lookup or after the
            // delegate has started.
            if (mWaypointIconsRequest != null) {
                mWaypointIconsRequest.cancel();
                mWaypointIconsRequest = null;
            }

            if (mDefaultLoadData != null) {
                mDefaultLoadData.fetcher.cancel();
            }
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }

    }

}
