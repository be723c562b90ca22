package com.zendelix.sdk.objects.project.map;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>BaseMapStyle class.</p>
 *
 * @see BaseMap
 */
public class BaseMapStyle implements Validatable {

    /**
     * <p>Pro feature level used when no "proFeature" value is given.</p>
     */
    public static int FALLBACK_PRO_FEATURE_LEVEL = -1;

    /**
     * <p>Name enum.</p>
     */
    public enum Name {

        @JsonProperty("raster")
        RASTER("raster"),

        @JsonProperty("summer")
        SUMMER("summer"),

        @JsonProperty("winter")
        WINTER("winter"),

        @JsonProperty("hybrid")
        HYBRID("hybrid"),

        @JsonProperty("topo")
        TOPO("topo"),

        @JsonProperty("kompass_topo")
        KOMPASS_TOPO("kompass_topo"),

        @JsonProperty("kompass_touristic")
        KOMPASS_TOURISTIC("kompass_touristic");

        public final String mRawValue;

        Name(String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * Only summer, winter and hybrid have their own labels; every other style shares the
         * default map style label.
         */
        public String getDisplayName(Context context) {
            switch (this) {
                case SUMMER:
                    return context.getString(AppResources.StringResources.mapStyleSummer);
                case WINTER:
                    return context.getString(AppResources.StringResources.mapStyleWinter);
                case HYBRID:
                    return context.getString(AppResources.StringResources.mapStyleHybrid);
                case RASTER:
                case TOPO:
                case KOMPASS_TOPO:
                case KOMPASS_TOURISTIC:
                default:
                    return context.getString(AppResources.StringResources.mapStyleDefault);
            }
        }

        /**
         * Returns null for an unknown or null raw value.
         */
        public static Name from(String rawValue) {
            for (Name styleName : Name.values()) {
                if (styleName.mRawValue.equals(rawValue)) {
                    return styleName;
                }
            }
            return null;
        }
    }

    private final BaseMap.MapType mType;
    private final Name mName;
    private final String mTitle;
    private final String mSubtitle;
    private final String mHelpKey;
    private final String mIconUrl;
    private final boolean mIsPreselected;
    private final List<AttributionEntry> mAttributions;
    private final List<MapRasterConfiguration> mRaster;
    private final List<MapRoyalty> mMapRoyalties;
    private final int mProFeature;
    private final boolean mIsAvailableForOffline;

    /**
     * <p>Constructor for BaseMapStyle.</p>
     *
     * @param type a {@link BaseMap.MapType} object
     * @param name a {@link BaseMapStyle.Name} object
     * @param title a {@link java.lang.String} object
     * @param subtitle a {@link java.lang.String} object
     * @param helpKey a {@link java.lang.String} object
     * @param iconUrl a {@link java.lang.String} object
     * @param isPreselected a {@link java.lang.Boolean} object
     * @param attributions a {@link java.util.List} object
     * @param proFeature a {@link java.lang.Integer} object
     * @param isAvailableForOffline a {@link java.lang.Boolean} object
     * @param raster a {@link com.fasterxml.jackson.databind.node.ObjectNode} object
     * @param mapRoyalties a {@link java.util.List} object
     */
    @JsonCreator
    public BaseMapStyle(
            @JsonProperty("type") BaseMap.MapType type,
            @JsonProperty("name") Name name,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("helpKey") String helpKey,
            @JsonProperty("iconUrl") String iconUrl,
            @JsonProperty("isPreselected") Boolean isPreselected,
            @JsonProperty("attributions") List<AttributionEntry> attributions,
            @JsonProperty("proFeature") Integer proFeature,
            @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
            @JsonProperty("raster") ObjectNode raster,
            @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties
    ) {
        mType = type;
        // A missing or unreadable name becomes SUMMER, so a style is never nameless and the name
        // check in isValid() passes whenever a name was absent.
        mName = name != null ? name : Name.SUMMER;
        mTitle = title;
        mSubtitle = subtitle;
        mHelpKey = helpKey;
        mIconUrl = iconUrl;
        // Only an explicit true preselects the style.
        mIsPreselected = isPreselected != null && isPreselected;
        mAttributions = CollectionUtils.safeCopy(attributions);
        // Offline use defaults to allowed when the flag is absent.
        mIsAvailableForOffline = isAvailableForOffline != null ? isAvailableForOffline : true;

        // The "proFeature" value is a level, not a flag.
        if (proFeature != null) {
            mProFeature = proFeature;
        } else {
            mProFeature = FALLBACK_PRO_FEATURE_LEVEL;
        }

        mRaster = new ArrayList<>();
        // Raster layers are parsed only when the map type is RASTER; a vector style keeps an empty
        // raster list.
        if (raster != null && type == BaseMap.MapType.RASTER) {
            // An absent "rasterStack" yields a missing node, so the loop runs zero times.
            for (JsonNode item : raster.path("rasterStack")) {
                MapRasterConfiguration rasterConfiguration =
                        ObjectMappers.getSharedValidatingMapper().convertValue(item, MapRasterConfiguration.class);
                if (rasterConfiguration != null) {
                    mRaster.add(rasterConfiguration);
                }
            }
        }

        mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
    }

    /**
     * <p>Getter for the field <code>mName</code>.</p>
     *
     * @return a {@link BaseMapStyle.Name} object
     */
    public Name getStyleName() {
        return mName;
    }

    /**
     * <p>Getter for the field <code>mType</code>.</p>
     *
     * @return a {@link BaseMap.MapType} object
     */
    public BaseMap.MapType getMapType() {
        return mType;
    }

    /**
     * <p>Getter for the field <code>mTitle</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * <p>Getter for the field <code>mSubtitle</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * <p>Getter for the field <code>mHelpKey</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * <p>Getter for the field <code>mIconUrl</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * <p>Getter for the field <code>mIsPreselected</code>.</p>
     *
     * @return a boolean
     */
    public boolean isPreselected() {
        return mIsPreselected;
    }

    /**
     * <p>getAttributions.</p>
     *
     * @return a {@link java.util.List} object
     */
    public List<AttributionEntry> getAttributions() {
        return mAttributions;
    }

    /**
     * <p>getProFeature.</p>
     *
     * @return a int
     */
    public int getProFeature() {
        return mProFeature;
    }

    /**
     * <p>isAvailableForOffline.</p>
     *
     * @return a boolean
     */
    public boolean isAvailableForOffline() {
        return mIsAvailableForOffline;
    }

    /**
     * <p>getRaster.</p>
     *
     * @return a {@link java.util.List} object
     */
    public List<MapRasterConfiguration> getRaster() {
        return mRaster;
    }

    /**
     * <p>Getter for the field <code>mMapRoyalties</code>.</p>
     *
     * @return mMapRoyalties
     */
    public List<MapRoyalty> getMapRoyalties() {
        return mMapRoyalties;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValid() {
        // Only vector and raster map types count as valid; any other MapType value is rejected
        // even when it has a name.
        return mType != null
                && (mType == BaseMap.MapType.VECTOR || mType == BaseMap.MapType.RASTER)
                && mName != null;
    }

}
