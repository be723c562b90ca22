/*
 * Describes one base map the user can choose: its name, title, vector or raster type, access
 * requirements, offline flag, preselection flag, and its styles and overlays. Jackson fills the
 * nested Builder, and build() hands it to the private constructor, which copies both lists into
 * unmodifiable lists, or empty ones when absent. Some getters resolve defaults from nullable
 * fields: a missing pro level falls back to a constant on BaseMapStyle, and a missing offline flag
 * counts as available. Lookups by style or overlay name scan these lists, and isValid() requires a
 * name and at least one style.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map the user can choose, with its styles (summer, winter ...) and overlays.
 */
@JsonDeserialize(builder = BaseMap.Builder.class)
public class BaseMap implements Validatable {

    private final String mName;
    private final String mTitle;
    private final MapType mType;
    /**
     * Boxed, so an absent proFeature can be told apart from an explicit value; getProFeature()
     * resolves the null.
     */
    private final Integer mProFeature;
    private final String mPayFeature;
    /**
     * Boxed for the same reason: null means not stated and reads as available.
     */
    private final Boolean mAvailableForOffline;
    /**
     * A primitive, so an absent isPreselected reads as false.
     */
    private final boolean mPreselected;
    private final List<BaseMapStyle> mStyles;
    private final List<BaseMapOverlay> mOverlays;

    private BaseMap(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mType = builder.mType;
        mProFeature = builder.mProFeature;
        mPayFeature = builder.mPayFeature;
        mAvailableForOffline = builder.mAvailableForOffline;
        mPreselected = builder.mPreselected;
        mStyles = builder.mStyles != null ? Collections.unmodifiableList(new ArrayList<>(builder.mStyles)) : Collections.emptyList();
        mOverlays = builder.mOverlays != null ? Collections.unmodifiableList(new ArrayList<>(builder.mOverlays)) : Collections.emptyList();
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("type")
    public MapType getType() {
        return mType;
    }

    /**
     * True for the map shown unless the user chose another.
     */
    /**
     * The membership level the map needs; {@link BaseMapStyle#FALLBACK_PRO_FEATURE_LEVEL} when none.
     */
    @JsonProperty("proFeature")
    public int getProFeature() {
        // A stored 0 is returned as 0 and is not replaced; only null falls back to the shared
        // constant.
        return mProFeature != null ? mProFeature : BaseMapStyle.FALLBACK_PRO_FEATURE_LEVEL;
    }

    /**
     * The id of the pay feature that unlocks the map, if any.
     */
    @JsonProperty("payFeature")
    public String getPayFeature() {
        return mPayFeature;
    }

    /**
     * Whether the map can be stored for offline use; true unless the configuration says otherwise.
     */
    @JsonProperty("isAvailableForOffline")
    public boolean isAvailableForOffline() {
        // Null or TRUE gives true; only an explicit false gives false.
        return mAvailableForOffline == null || mAvailableForOffline;
    }

    @JsonProperty("isPreselected")
    public boolean isPreselected() {
        return mPreselected;
    }

    @JsonProperty("styles")
    public List<BaseMapStyle> getStyles() {
        return mStyles;
    }

    @JsonProperty("overlays")
    public List<BaseMapOverlay> getOverlays() {
        return mOverlays;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // A named map with no styles is still invalid, because the constructor turns a missing
        // styles field into an empty list rather than null.
        return mName != null && !mStyles.isEmpty();
    }

    /**
     * The style with the given name, or null.
     */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name name) {
        // Scans the list in order and compares with ==. If two styles share a name, the first one
        // wins, and no match gives null.
        for (BaseMapStyle style : mStyles) {
            if (style.getStyleName() == name) {
                return style;
            }
        }
        return null;
    }

    /**
     * The overlay with the given name, or null.
     */
    public BaseMapOverlay getOverlayWithName(BaseMapOverlay.Name name) {
        // Same scan as getStyleWithName, over the overlays: the first match in list order, or
        // null.
        for (BaseMapOverlay overlay : mOverlays) {
            if (overlay.getOverlayName() == name) {
                return overlay;
            }
        }
        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private String mTitle;
        private MapType mType;
        private Integer mProFeature;
        private String mPayFeature;
        private Boolean mAvailableForOffline;
        private boolean mPreselected;
        private List<BaseMapStyle> mStyles;
        private List<BaseMapOverlay> mOverlays;

        public Builder() {
        }

        /**
         * Takes the map's lists as they are; build() copies them again into new unmodifiable
         * lists.
         */
        public Builder(BaseMap value) {
            mName = value.mName;
            mTitle = value.mTitle;
            mType = value.mType;
            mProFeature = value.mProFeature;
            mPayFeature = value.mPayFeature;
            mAvailableForOffline = value.mAvailableForOffline;
            mPreselected = value.mPreselected;
            mStyles = value.mStyles;
            mOverlays = value.mOverlays;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(MapType value) {
            mType = value;
            return this;
        }

        @JsonProperty("proFeature")
        public Builder proFeature(Integer value) {
            mProFeature = value;
            return this;
        }

        @JsonProperty("payFeature")
        public Builder payFeature(String value) {
            mPayFeature = value;
            return this;
        }

        @JsonProperty("isAvailableForOffline")
        public Builder isAvailableForOffline(Boolean value) {
            mAvailableForOffline = value;
            return this;
        }

        @JsonProperty("isPreselected")
        public Builder isPreselected(boolean value) {
            mPreselected = value;
            return this;
        }

        @JsonProperty("styles")
        public Builder styles(List<BaseMapStyle> value) {
            mStyles = value;
            return this;
        }

        @JsonProperty("overlays")
        public Builder overlays(List<BaseMapOverlay> value) {
            mOverlays = value;
            return this;
        }

        public BaseMap build() {
            return new BaseMap(this);
        }
    }

    public enum MapType {
        @JsonProperty("vector")
        VECTOR("vector"),

        @JsonProperty("raster")
        RASTER("raster");

        public final String mRawValue;

        MapType(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Exact, case-sensitive match: "raster" gives RASTER, while "Raster" or null gives null.
         */
        public static MapType from(String rawValue) {
            for (MapType value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
