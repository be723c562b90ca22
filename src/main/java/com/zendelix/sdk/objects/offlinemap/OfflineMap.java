/*
 * Describes a stored offline map area: its title, map configuration, the boxes it covers, an
 * optional related object, a zoom range, the devices holding it and its meta. It extends IdObject,
 * and its Builder extends IdObject.BaseBuilder, so the id part is carried through super(builder)
 * and super(value). Lists are copied into unmodifiable ones on build and are never null. isValid
 * checks the id, the map config and that at least one box is set, and newBuilder starts a changed
 * copy from an existing map.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map area the user stored for offline use.
 */
@JsonDeserialize(builder = OfflineMap.Builder.class)
public class OfflineMap extends IdObject {

    private final String mTitle;
    private final OfflineMapConfig mMapConfig;
    private final List<BoundingBox> mBoundingBoxes;
    private final RelatedOoi mRelatedObject;
    private final int mMinZoom;
    private final int mMaxZoom;
    private final List<String> mDevices;
    /**
     * This is the Meta of the ooi package, not the Meta nested in TourPath.
     */
    private final Meta mMeta;

    private OfflineMap(Builder builder) {
        // Java runs IdObject's constructor with the same builder before any field here is set.
        super(builder);
        mTitle = builder.mTitle;
        mMapConfig = builder.mMapConfig;
        // Copying into unmodifiable lists means a list changed later through the builder does not
        // alter this map. A null list becomes empty, which isValid relies on when it calls
        // isEmpty.
        mBoundingBoxes = builder.mBoundingBoxes != null ? Collections.unmodifiableList(new ArrayList<>(builder.mBoundingBoxes)) : Collections.emptyList();
        mRelatedObject = builder.mRelatedObject;
        // Both zoom levels are taken as set, with no ordering check; a builder that never sets
        // them yields 0.
        mMinZoom = builder.mMinZoom;
        mMaxZoom = builder.mMaxZoom;
        mDevices = builder.mDevices != null ? Collections.unmodifiableList(new ArrayList<>(builder.mDevices)) : Collections.emptyList();
        mMeta = builder.mMeta;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("mapConfig")
    public OfflineMapConfig getMapConfig() {
        return mMapConfig;
    }

    /**
     * The areas the map covers.
     */
    @JsonProperty("boundingBoxes")
    public List<BoundingBox> getBoundingBoxes() {
        return mBoundingBoxes;
    }

    /**
     * The content the map was stored for, if any.
     */
    @JsonProperty("relatedObject")
    public RelatedOoi getRelatedObject() {
        return mRelatedObject;
    }

    @JsonProperty("minZoom")
    public int getMinZoom() {
        return mMinZoom;
    }

    @JsonProperty("maxZoom")
    public int getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * The devices that hold the map's tiles.
     */
    @JsonProperty("devices")
    public List<String> getDevices() {
        return mDevices;
    }

    @JsonProperty("meta")
    public Meta getMeta() {
        return mMeta;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // The null check must come before mMapConfig.isValid(), and && stops there, so a map with
        // no config returns false instead of throwing. For example, an id and a valid config with
        // an empty boundingBoxes list gives false; title, zooms, devices, related object and meta
        // play no part.
        return hasId() && mMapConfig != null && mMapConfig.isValid() && !mBoundingBoxes.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, OfflineMap> {

        private String mTitle;
        private OfflineMapConfig mMapConfig;
        private List<BoundingBox> mBoundingBoxes;
        private RelatedOoi mRelatedObject;
        private int mMinZoom;
        private int mMaxZoom;
        private List<String> mDevices;
        private Meta mMeta;

        public Builder() {
        }

        public Builder(OfflineMap value) {
            super(value);
            mTitle = value.mTitle;
            mMapConfig = value.mMapConfig;
            // Hands over the built map's unmodifiable lists. Setting a new list through
            // boundingBoxes or devices replaces them, and build copies whatever list is there.
            mBoundingBoxes = value.mBoundingBoxes;
            mRelatedObject = value.mRelatedObject;
            mMinZoom = value.mMinZoom;
            mMaxZoom = value.mMaxZoom;
            mDevices = value.mDevices;
            mMeta = value.mMeta;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("mapConfig")
        public Builder mapConfig(OfflineMapConfig value) {
            mMapConfig = value;
            return this;
        }

        @JsonProperty("boundingBoxes")
        public Builder boundingBoxes(List<BoundingBox> value) {
            mBoundingBoxes = value;
            return this;
        }

        @JsonProperty("relatedObject")
        public Builder relatedObject(RelatedOoi value) {
            mRelatedObject = value;
            return this;
        }

        @JsonProperty("minZoom")
        public Builder minZoom(int value) {
            mMinZoom = value;
            return this;
        }

        @JsonProperty("maxZoom")
        public Builder maxZoom(int value) {
            mMaxZoom = value;
            return this;
        }

        @JsonProperty("devices")
        public Builder devices(List<String> value) {
            mDevices = value;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta value) {
            mMeta = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public OfflineMap build() {
            return new OfflineMap(this);
        }
    }
}
