/*
 * Describes one map overlay layer read from JSON, with enums that map its JSON type and name
 * strings to constants. Jackson builds an instance through the annotated constructor. That
 * constructor fills defaults for absent flags, zoom limits, pro level and style lists. For raster
 * overlays only, it converts each entry of the raster object's rasterStack array into a
 * MapRasterConfiguration with the shared validating mapper. After construction the object only
 * answers queries: getters, isValid, and two lookups that test a BaseMapStyle.Name against the
 * available and preselected style lists.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BaseMapOverlay
 *
 * @see BaseMap
 */
public class BaseMapOverlay implements Validatable {

    public enum Type {

        @JsonProperty("vector")
        VECTOR("vector"),

        @JsonProperty("raster")
        RASTER("raster"),

        @JsonProperty("programmatic")
        PROGRAMMATIC("programmatic");

        public final String mRawValue;

        Type(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    /**
     * Constant names do not always equal their JSON strings, for example WEBCAM maps to webcams,
     * so string lookups must go by the raw value.
     */
    public enum Name {

        @JsonProperty("avalancheInfo")
        AVALANCHE_INFO("avalancheInfo"),

        @JsonProperty("buddy_beacon")
        BUDDY_BEACON("buddy_beacon"),

        @JsonProperty("contour")
        CONTOUR("contour"),

        @JsonProperty("cycling")
        CYCLING("cycling"),

        @JsonProperty("hiking")
        HIKING("hiking"),

        @JsonProperty("horse")
        HORSE("horse"),

        @JsonProperty("mtb")
        MTB("mtb"),

        @JsonProperty("alerts")
        ALERTS("alerts"),

        @JsonProperty("shading")
        SHADING("shading"),

        @JsonProperty("slope")
        SLOPE("slope"),

        @JsonProperty("webcams")
        WEBCAM("webcams"),

        @JsonProperty("weather")
        WEATHER("weather"),

        @JsonProperty("winter_alpine")
        WINTER_ALPINE("winter_alpine"),

        @JsonProperty("slope_avk")
        SLOPE_AVK("slope_avk"),

        @JsonProperty("mtb_avk")
        MTB_AVK("mtb_avk");

        public final String mRawValue;

        Name(String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * Linear scan comparing raw strings exactly and case-sensitively; an unknown or null
         * argument matches nothing and yields null, e.g. from("webcams") gives WEBCAM but
         * from("WEBCAM") gives null.
         */
        public static Name from(String rawValue) {
            for (Name overlayName : Name.values()) {
                if (overlayName.mRawValue.equals(rawValue)) {
                    return overlayName;
                }
            }
            return null;
        }
    }

    private final Type mType;
    private final Name mName;
    private final String mTitle;
    private final String mSubtitle;
    private final String mIconUrl;
    private final String mHelpKey;
    private final List<BaseMapStyle.Name> mAvailableForStyles;
    private final List<BaseMapStyle.Name> mPreselectedForStyles;
    private final List<AttributionEntry> mAttributions;
    private final List<MapRasterConfiguration> mRaster;
    private final boolean mIsChangeable;
    private final boolean mIsActivity;
    private final boolean mIsAvailableForOffline;
    private final int mMinZoom;
    private final int mMaxZoom;
    private final int mProFeature;

    /**
     * Boxed parameters let the constructor tell a key missing from the JSON, which arrives as
     * null, from an explicit false or zero.
     */
    @JsonCreator
    public BaseMapOverlay(
            @JsonProperty("type") Type type,
            @JsonProperty("name") Name overlayName,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("iconUrl") String iconUrl,
            @JsonProperty("helpKey") String helpKey,
            @JsonProperty("availableForStyles") List<BaseMapStyle.Name> availableForStyles,
            @JsonProperty("preselectedForStyles") List<BaseMapStyle.Name> preselectedForStyles,
            @JsonProperty("raster") ObjectNode raster,
            @JsonProperty("attributions") List<AttributionEntry> attributions,
            @JsonProperty("isChangeable") Boolean isChangeable,
            @JsonProperty("isActivity") Boolean isActivity,
            @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
            @JsonProperty("proFeature") Integer proFeature,
            @JsonProperty("minZoom") Integer minZoom,
            @JsonProperty("maxZoom") Integer maxZoom
    ) {
        mType = type;
        mName = overlayName;
        mTitle = title;
        mSubtitle = subtitle;
        mIconUrl = iconUrl;
        mHelpKey = helpKey;

        // A missing list means the overlay is offered on every style, as a fixed-size
        // Arrays.asList of all BaseMapStyle.Name values.
        mAvailableForStyles = availableForStyles != null
                ? CollectionUtils.safeCopy(availableForStyles) : Arrays.asList(BaseMapStyle.Name.values());
        // A missing list means no style preselects the overlay, so isDefaultActiveOnMapStyle then
        // returns false for every style.
        mPreselectedForStyles = preselectedForStyles != null
                ? CollectionUtils.safeCopy(preselectedForStyles) : new ArrayList<>();
        mAttributions = CollectionUtils.safeCopy(attributions);

        // The raster list is created before any check, so it is empty, never null, for vector and
        // programmatic overlays or when raster is missing.
        mRaster = new ArrayList<>();
        if (raster != null && type == Type.RASTER) {
            // path returns a missing node when rasterStack is absent, and iterating that node
            // yields no items, so no separate check is needed.
            for (JsonNode item : raster.path("rasterStack")) {
                MapRasterConfiguration rasterConfiguration =
                        ObjectMappers.getSharedValidatingMapper().convertValue(item, MapRasterConfiguration.class);
                // Null conversion results are skipped rather than stored.
                if (rasterConfiguration != null) {
                    mRaster.add(rasterConfiguration);
                }
            }
        }

        // Defaults when absent: changeable true, activity false.
        mIsChangeable = isChangeable != null ? isChangeable : true;
        mIsActivity = isActivity != null ? isActivity : false;
        // True only when the JSON value is absent or true and the type is not PROGRAMMATIC; e.g.
        // absent with VECTOR gives true, true with PROGRAMMATIC gives false, false with RASTER
        // gives false.
        mIsAvailableForOffline = (isAvailableForOffline == null || isAvailableForOffline) && type != Type.PROGRAMMATIC;

        // Absent zoom limits fall back to the range 0 to 20.
        mMinZoom = minZoom != null ? minZoom : 0;
        mMaxZoom = maxZoom != null ? maxZoom : 20;

        // -1 marks an absent proFeature value, the same fallback level BaseMapStyle uses.
        mProFeature = proFeature != null ? proFeature : -1;
    }

    public Name getOverlayName() {
        return mName;
    }

    public Type getOverlayType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getHelpKey() {
        return mHelpKey;
    }

    public List<BaseMapStyle.Name> getAvailableForStyles() {
        return mAvailableForStyles;
    }

    public List<BaseMapStyle.Name> getPreselectedForStyles() {
        return mPreselectedForStyles;
    }

    public List<AttributionEntry> getAttributions() {
        return mAttributions;
    }

    public List<MapRasterConfiguration> getRaster() {
        return mRaster;
    }

    public boolean isChangeable() {
        return mIsChangeable;
    }

    public boolean isActivity() {
        return mIsActivity;
    }

    public boolean isAvailableForOffline() {
        return mIsAvailableForOffline;
    }

    public int getMinZoom() {
        return mMinZoom;
    }

    public int getMaxZoom() {
        return mMaxZoom;
    }

    public int getProFeature() {
        return mProFeature;
    }

    @Override
    public boolean isValid() {
        // Only type and name are required; title, icon, lists and the other fields may be missing.
        return mType != null && mName != null;
    }

    /**
     * A null style is never default-active; otherwise membership in the preselected list decides,
     * and that list is empty when the JSON omitted it.
     */
    public boolean isDefaultActiveOnMapStyle(BaseMapStyle.Name mapStyleName) {
        if (mapStyleName == null) {
            return false;
        }
        return getPreselectedForStyles().contains(mapStyleName);
    }

    /**
     * Same null rule, tested against the available list, so when the JSON omitted that list any
     * non-null style name returns true.
     */
    public boolean isAvailableOnMapStyle(BaseMapStyle.Name mapStyleName) {
        if (mapStyleName == null) {
            return false;
        }
        return getAvailableForStyles().contains(mapStyleName);
    }

}
