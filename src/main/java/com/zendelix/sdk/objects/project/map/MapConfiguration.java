package com.zendelix.sdk.objects.project.map;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <p>MapConfiguration class.</p>
 *
 * @see BaseMap
 */
public class MapConfiguration implements ApiResponse<MapConfiguration>, Validatable {

    private final String mMapboxAccessToken;
    private final String mFallbackLanguageCode;
    private final BoundingBox mBounds;
    private final MapCenter mCenter;
    private final List<BaseMap> mMaps;
    private final List<PayFeature> mPayFeatures;
    private final Set<String> mMapRoyaltyCandidates;

    /**
     * <p>Constructor for MapConfiguration.</p>
     *
     * @param mapboxAccessToken a {@link java.lang.String} object
     * @param fallbackLanguageCode a {@link java.lang.String} object
     * @param bounds a {@link com.zendelix.sdk.objects.BoundingBox} object
     * @param center a {@link MapCenter} object
     * @param baseMaps a {@link java.util.List} object
     * @param payFeatures a {@link java.util.List} object
     * @param mapRoyaltyCandidates a {@link java.util.Set} object
     */
    @JsonCreator
    public MapConfiguration(
            @JsonProperty("mapboxAccessToken") String mapboxAccessToken,
            @JsonProperty("fallbackLanguageCode") String fallbackLanguageCode,
            @JsonProperty("maxBounds") BoundingBox bounds,
            @JsonProperty("center") MapCenter center,
            @JsonProperty("maps") List<BaseMap> baseMaps,
            @JsonProperty("payFeatures") List<PayFeature> payFeatures,
            @JsonProperty("mapRoyaltyCandidates") Set<String> mapRoyaltyCandidates
    ) {
        mMapboxAccessToken = mapboxAccessToken;
        mFallbackLanguageCode = fallbackLanguageCode;
        // Missing bounds fall back to the whole world clipped at 85 degrees latitude, roughly the
        // Web Mercator limit.
        mBounds = bounds != null ? bounds
                : BoundingBox.builder().southWest(new ApiLocation(-85.0, -180.0)).northEast(new ApiLocation(85.0, 180.0)).build();
        mCenter = center;
        mMaps = CollectionUtils.safeCopy(baseMaps);
        mPayFeatures = CollectionUtils.safeCopy(payFeatures);
        mMapRoyaltyCandidates = CollectionUtils.safeCopy(mapRoyaltyCandidates);
    }

    /**
     * <p>Getter for the field <code>mMapboxAccessToken</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getMapboxAccessToken() {
        return mMapboxAccessToken;
    }

    /**
     * <p>Getter for the field <code>mFallbackLanguageCode</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getFallbackLanguageCode() {
        // English is used when no fallback language is configured.
        return mFallbackLanguageCode == null ? "en" : mFallbackLanguageCode;
    }

    /**
     * <p>Getter for the field <code>mBounds</code>.</p>
     * @see BoundingBox
     *
     * @return a {@link com.zendelix.sdk.objects.BoundingBox} object
     */
    public BoundingBox getBounds() {
        // Bounds that fail their own validity check are replaced, on each call, by the same world
        // box as in the constructor.
        return mBounds != null && mBounds.isValid() ? mBounds
                : new BoundingBox(-85.0, -180.0, 85.0, 180.0);
    }

    /**
     * <p>getCenter.</p>
     *
     * @param context a {@link android.content.Context} object, used for the fallback center when no center is configured.
     * @return a {@link com.zendelix.sdk.objects.ApiLocation} object
     */
    public ApiLocation getCenter(Context context) {
        // Without a configured center point, the app's resource strings supply one.
        if (mCenter == null || mCenter.getPoint() == null) {
            try {
                return new ApiLocation(
                        Double.parseDouble(context.getString(AppResources.StringResources.defaultCenterLatitude)),
                        Double.parseDouble(context.getString(AppResources.StringResources.defaultCenterLongitude))
                );
            } catch (NumberFormatException e) {
                // If the resource strings do not parse as numbers, a fixed hard-coded point is
                // used instead.
                e.printStackTrace();
                return new ApiLocation(47.5675, 10.245);
            }
        } else {
            return mCenter.getPoint();
        }
    }

    /**
     * @return a int
     */
    public int getCenterZoom() {
        // Zoom 11 is used when no center is configured, even if the center point itself came from
        // resources.
        return mCenter != null ? mCenter.getZoom() : 11;
    }

    /**
     * <p>Getter for the field <code>mMaps</code>.</p>
     *
     * @return a {@link java.util.List} object
     */
    public List<BaseMap> getMaps() {
        return mMaps;
    }

    /**
     * <p>Getter for the field <code>mPayFeatures</code>.</p>
     *
     * @return a {@link java.util.List} object
     */
    public List<PayFeature> getPayFeatures() {
        return mPayFeatures;
    }

    /**
     * <p>Getter for the field <code>mMapRoyaltyCandidates</code>.</p>
     *
     * @return a {@link java.util.Set} object
     */
    public Set<String> getMapRoyaltyCandidates() {
        return mMapRoyaltyCandidates;
    }

    /**
     * <p>getPayFeatureForId.</p>
     *
     * @param id a {@link java.lang.String} object
     * @return a {@link com.zendelix.sdk.objects.project.map.PayFeature} object
     */
    public PayFeature getPayFeatureForId(String id) {
        // A null id never matches.
        if (id == null) {
            return null;
        }
        for (PayFeature payFeature : getPayFeatures()) {
            // Throws NullPointerException if any pay feature has a null id.
            if (payFeature.getId().equals(id)) {
                return payFeature;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MapConfiguration> get() {
        // The response interface expects a list, so the configuration wraps itself as the only
        // element.
        List<MapConfiguration> result = new ArrayList<>();
        result.add(this);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValid() {
        // Valid only when at least one base map is configured; this assumes safeCopy never returns
        // null.
        return !mMaps.isEmpty();
    }

}
