/*
 * Holds an immutable description of what an offline map stores: the map type and name, tile source
 * names, one style and a set of overlay names. Values go onto the nested Builder, either directly
 * or through Jackson. The class annotation points Jackson at the builder, so each JSON key maps to
 * the setter with the same @JsonProperty name. build() then hands the builder to the private
 * constructor, which snapshots both collections. Later changes to the builder's list or set
 * therefore do not reach a built config, and newBuilder() starts a copy-with-changes from an
 * existing config.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which map, style and overlays an offline map stores.
 */
@JsonDeserialize(builder = OfflineMapConfig.Builder.class)
public class OfflineMapConfig implements Validatable {

    private final BaseMap.MapType mType;
    private final String mName;
    private final List<String> mSources;
    private final BaseMapStyle.Name mStyle;
    private final Set<BaseMapOverlay.Name> mOverlayNames;

    private OfflineMapConfig(Builder builder) {
        mType = builder.mType;
        mName = builder.mName;
        // Copies the builder's list into a new ArrayList and wraps it read-only. A null list
        // becomes an empty list, so getSources() never returns null.
        mSources = builder.mSources != null ? Collections.unmodifiableList(new ArrayList<>(builder.mSources)) : Collections.emptyList();
        mStyle = builder.mStyle;
        // The LinkedHashSet keeps the iteration order of the given set, so overlays given as A
        // then B stay A then B. A null set becomes an empty set.
        mOverlayNames = builder.mOverlayNames != null ? Collections.unmodifiableSet(new LinkedHashSet<>(builder.mOverlayNames)) : Collections.emptySet();
    }

    @JsonProperty("type")
    public BaseMap.MapType getType() {
        return mType;
    }

    /**
     * The name of the base map.
     */
    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    /**
     * The tile sources to store.
     */
    @JsonProperty("sources")
    public List<String> getSources() {
        return mSources;
    }

    @JsonProperty("style")
    public BaseMapStyle.Name getStyle() {
        return mStyle;
    }

    @JsonProperty("overlayNames")
    public Set<BaseMapOverlay.Name> getOverlayNames() {
        return mOverlayNames;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        return mType != null && mName != null && mStyle != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private BaseMap.MapType mType;
        private String mName;
        private List<String> mSources;
        private BaseMapStyle.Name mStyle;
        private Set<BaseMapOverlay.Name> mOverlayNames;

        public Builder() {
        }

        /**
         * Takes the config's collections as they are. A later sources() or overlayNames() call
         * replaces them rather than editing them, and build() copies them again.
         */
        public Builder(OfflineMapConfig value) {
            mType = value.mType;
            mName = value.mName;
            mSources = value.mSources;
            mStyle = value.mStyle;
            mOverlayNames = value.mOverlayNames;
        }

        @JsonProperty("type")
        public Builder type(BaseMap.MapType value) {
            mType = value;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("sources")
        public Builder sources(List<String> value) {
            mSources = value;
            return this;
        }

        @JsonProperty("style")
        public Builder style(BaseMapStyle.Name value) {
            mStyle = value;
            return this;
        }

        @JsonProperty("overlayNames")
        public Builder overlayNames(Set<BaseMapOverlay.Name> value) {
            mOverlayNames = value;
            return this;
        }

        /**
         * Performs no validation. A config missing its type, name or style is still built, and it
         * then reports false from isValid().
         */
        public OfflineMapConfig build() {
            return new OfflineMapConfig(this);
        }
    }
}
