package com.zendelix.sdk.api.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Query object containing properties to query for the Suggestion Interface.
 *
 * @see SuggestUrlGetRequest
 */
public class SuggestQuery extends GetQuery {

    @Nullable
    public String getQuery() {
        return getStringValue(ParameterName.QUERY.mRawValue);
    }

    /**
     * The property <em>count</em> takes an integer value to limit the number of results returned from service.
     * The default value is 10.
     *
     * @see Builder#count(int)
     */
    public int getCount() {
        return getIntValue(ParameterName.COUNT.mRawValue);
    }

    /**
     * To take into account the current location of a map by region the property <em>regionDelta</em> can be set.
     * With the help of this parameter the calculation of region distance to the center of current map view is possible.
     * The property takes positive integer values and defaults to 0. This parameter only works in conjunction
     * with the <em>location</em> parameter.
     *
     * @see Builder#regionDelta(int)
     */
    public int getRegionDelta() {
        return getIntValue(ParameterName.REGION_DELTA.mRawValue);
    }

    /**
     * The property <em>type</em> filters type of results to include the values
     * {@link Suggestion.Type#CATEGORY}, {@link Suggestion.Type#TYPE},
     * {@link Suggestion.Type#REGION} or {@link Suggestion.Type#POI}.
     * Defaults to type category and region.
     *
     * @see Builder#types(Suggestion.Type...)
     */
    @NonNull
    public Set<Suggestion.Type> getTypes() {
        // Raw values that Suggestion.Type.from does not recognize parse to null.
        return getTypedValuesSet(ParameterName.TYPE.mRawValue, new StringParser<Suggestion.Type>() {
            @Nullable
            @Override
            public Suggestion.Type parse(@NonNull String value) {
                return Suggestion.Type.from(value);
            }
        });
    }

    /**
     * Return location points by its <em>latitude</em> value. To get reverse geocoded ({@link Suggestion#getType()}
     * {@value Suggestion.Type#REVERSE_GEOCODING}) results in addition to the query specification latitude and longitude
     * information is necessary. Additionally one should set the <em>count</em> parameter to 1.
     *
     * Leave the values unset for a normal query.
     *
     * @see #getLongitude()
     * @see #getRadius()
     * @see Builder#location(double, double)
     */
    public double getLatitude() {
        // This reads the lat parameter, and what it returns when lat is unset depends on
        // getDoubleValue.
        return getDoubleValue(ParameterName.LATITUDE.mRawValue);
    }

    /**
     * Return location points by its <em>longitude</em> value. To get reverse geocoded ({@link Suggestion#getType()}
     * {@value Suggestion.Type#REVERSE_GEOCODING}) results in addition to the query specification latitude and longitude
     * information is necessary. Additionally one should set the <em>count</em> parameter to 1.
     *
     * Leave the values unset for a normal query.
     *
     * @see #getLatitude()
     * @see #getRadius()
     * @see Builder#location(double, double)
     */
    public double getLongitude() {
        return getDoubleValue(ParameterName.LONGITUDE.mRawValue);
    }

    /**
     * Reverse geocoding radius in meters, used in combination with the <em>lat</em> and the <em>lng</em> parameters.
     * The value defaults to 500 meters.
     *
     * <p>Remark: if the radius is set to 0m it will force the reverse geocoding to return an address (POI) which
     * exactly matches the given <em>lat</em> and <em>lng</em> coordinates.
     *
     * @see #getLatitude()
     * @see #getLongitude()
     * @see Builder#radius(int)
     */
    public int getRadius() {
        return getIntValue(ParameterName.RADIUS.mRawValue);
    }

    /**
     * For location bounding box query parameter the property <em>locationBbox</em> can be set.
     * When set Suggestions will only match within their defined location bounding box. locationBbox
     * defaults to the whole world bounding box.
     *
     * @see Builder#locationBoundingBox(BoundingBox)
     */
    @Nullable
    public BoundingBox getLocationBoundingBox() {
        // The locationBbox value is stored longitude-first: south-west longitude, south-west
        // latitude, north-east longitude, north-east latitude. ApiLocation takes latitude first,
        // so the indices are paired 1 with 0 and 3 with 2.
        List<Double> values = getTypedValues(ParameterName.LOCATION_BOUNDING_BOX.mRawValue, new StringParser<Double>() {
            @Nullable
            @Override
            public Double parse(@NonNull String value) {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // An unparsable coordinate is logged and becomes a null entry, which still counts
                // towards the four.
                return null;
            }
        });

        // A missing parameter or any count other than four gives null.
        if (values != null && values.size() == 4) {
            return BoundingBox.builder()
                    .southWest(new ApiLocation(values.get(1), values.get(0)))
                    .northEast(new ApiLocation(values.get(3), values.get(2)))
                    .build();
        }

        return null;
    }

    private SuggestQuery(@NonNull Builder builder) {
        super(builder);
    }

    /**
     * Returns a new configured {@link Builder}.
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A configurable builder for a {@link SuggestQuery}.
     */
    public static class Builder extends GetQueryBuilder<Builder, SuggestQuery> {

        /**
         * Default constructor.
         */
        public Builder() {
        }

        /**
         * Create a new builder and pre-fill it with values from the given {@link SuggestQuery}.
         */
        public Builder(@NonNull SuggestQuery query) {
            super(query);
        }

        /**
         * Set the search string - can be incomplete or without any logic. Note that the query string is
         * required.
         *
         * @see #getQuery()
         */
        @NonNull
        public Builder query(@Nullable String query) {
            return set(ParameterName.QUERY.mRawValue, query);
        }

        /**
         * The property <em>count</em> takes an integer value to limit the number of results returned from service.
         * The default value is 10.
         *
         * @see #getCount()
         */
        @NonNull
        public Builder count(int count) {
            return set(ParameterName.COUNT.mRawValue, count);
        }

        /**
         * The property <em>type</em> filters type of results to include the values
         * {@link Suggestion.Type#CATEGORY}, {@link Suggestion.Type#TYPE}, {@link Suggestion.Type#REGION} or
         * {@link Suggestion.Type#POI}. Defaults to type category and region.
         *
         * @see #getTypes()
         */
        @NonNull
        public Builder types(@Nullable Suggestion.Type... types) {
            // Duplicates collapse through the HashSet. A null array clears the type parameter.
            return types(types != null ? new HashSet<Suggestion.Type>(Arrays.asList(types)) : null);
        }

        /**
         * The property <em>type</em> filters type of results to include the values
         * {@link Suggestion.Type#CATEGORY}, {@link Suggestion.Type#TYPE}, {@link Suggestion.Type#REGION} or
         * {@link Suggestion.Type#POI}. Defaults to type category and region.
         *
         * @see #getTypes()
         */
        @NonNull
        public Builder types(@Nullable Set<Suggestion.Type> types) {
            return set(ParameterName.TYPE.mRawValue, types, new UriBuilder.StringConverter<Suggestion.Type>() {
                @NonNull
                @Override
                public String asString(@NonNull Suggestion.Type type) {
                    return type.mRawValue;
                }
            });
        }

        /**
         * The property <em>type</em> filters type of results to include the values
         * {@link Suggestion.Type#CATEGORY}, {@link Suggestion.Type#TYPE}, {@link Suggestion.Type#REGION} or
         * {@link Suggestion.Type#POI}. Defaults to type category and region.
         *
         * @see #getTypes()
         */
        @NonNull
        public Builder type(@Nullable Suggestion.Type type) {
            return types(type != null ? CollectionUtils.wrapInSet(type) : null);
        }

        /**
         * The property <em>regionDelta</em> in combination with location <em>latitude</em> and location
         * <em>longitude</em> is used to restrict the calculation of region distance to the center of map view.
         * The property takes positive integer values and defaults to 0. This parameter only works in conjunction
         * with the <em>location</em> parameter.
         *
         * @see #getRegionDelta()
         * @see #latitude(double)
         * @see #longitude(double)
         */
        @NonNull
        public Builder regionDelta(int regionDelta) {
            return set(ParameterName.REGION_DELTA.mRawValue, regionDelta);
        }

        /**
         * A location in the form of <em>latitude</em> and <em>longitude</em> geo coordinates, e.g.
         * {@code location=48.61954,12.95413}. The location can be used to sort the returned array
         * of result entries in relation to their distance to point of position specified by the input location
         * input parameter.
         *
         * <p>Remark: if the property <em>radius</em> is set to 0m it will force the reverse geocoding
         * to return an address (POI) that matches the given <em>location</em> latitude and longitude specifications.
         *
         * @see #getLatitude()
         * @see #getLongitude()
         */
        @NonNull
        public Builder location(double latitude, double longitude) {
            // This writes two separate parameters, lat and lng, not one location parameter. Each
            // of them can also be set on its own.
            latitude(latitude);
            return longitude(longitude);
        }

        /**
         * A location in the form of latitude and longitude geo coordinates, e.g. {@code location=48.61954,12.95413}.
         * The location can be used to sort the returned array of result entries in relation to their distance to
         * point of position specified by the input location input parameter.
         *
         * <p>Remarks: geofencing usage on Suggestions can be realised by setting the radius to 0m. If no radius
         * parameter is set, the default value of 500m is used.
         *
         * @see #getLatitude()
         */
        @NonNull
        public Builder latitude(double latitude) {
            return set(ParameterName.LATITUDE.mRawValue, latitude);
        }

        /**
         * A location in the form of latitude and longitude geo coordinates, e.g.
         * {@code location=48.61954,12.95413}. The location can be used to sort the returned array
         * of result entries in relation to their distance to point of position specified by the input location
         * input parameter.
         *
         * <p>Remarks: geofencing usage on Suggestions can be realised by setting the radius to 0m.
         * If no radius parameter is set, the default value of 500m is used.
         *
         * @see #getLongitude()
         */
        @NonNull
        public Builder longitude(double longitude) {
            return set(ParameterName.LONGITUDE.mRawValue, longitude);
        }

        /**
         * Reverse geocoding radius in meters, used in combination with the <em>lat</em> and the <em>lng</em> parameters.
         * The value defaults to 500 meters.
         *
         * <p>Remark: if the radius is set to 0m it will force the reverse geocoding to return an address (POI) which
         * exactly matches the given <em>lat</em> and <em>lng</em> coordinates.
         *
         * @see #getRadius()
         */
        @NonNull
        public Builder radius(int radius) {
            return set(ParameterName.RADIUS.mRawValue, radius);
        }

        /**
         * For location bounding box query parameter the property <em>locationBbox</em> can be set.
         * When set Suggestions will only match within their defined location bounding box.
         * locationBbox defaults to the whole world bounding box.
         *
         * <p>Note: Locations not filterable will be ignored!
         *
         * @see #getLocationBoundingBox()
         */
        @NonNull
        public Builder locationBoundingBox(@Nullable final BoundingBox boundingBox) {
            // A null box or an invalid one clears locationBbox, so it drops any box that was set
            // earlier.
            if (boundingBox != null && boundingBox.isValid()) {
                // The order must stay in step with the index pairing in getLocationBoundingBox.
                return set(ParameterName.LOCATION_BOUNDING_BOX.mRawValue,
                        Arrays.asList(
                                boundingBox.getSouthWest().getLongitude(),
                                boundingBox.getSouthWest().getLatitude(),
                                boundingBox.getNorthEast().getLongitude(),
                                boundingBox.getNorthEast().getLatitude()
                        ),
                        new UriBuilder.StringConverter<Double>() {
                            @NonNull
                            @Override
                            public String asString(@NonNull Double aDouble) {
                                return Double.toString(aDouble);
                            }
                        }
                );
            }

            // The cast picks the collection overload of set, so that passing null removes the
            // parameter.
            return set(ParameterName.LOCATION_BOUNDING_BOX.mRawValue, (Collection<?>) null, null);
        }

        /**
         * For location bounding box query parameter the property <em>locationBbox</em> can be set.
         * When set Suggestions will only match within their defined location bounding box.
         * locationBbox defaults to the whole world bounding box.
         *
         * <p>Note: Locations not filterable will be ignored!
         *
         * @see #getLocationBoundingBox()
         */
        @NonNull
        public Builder locationBoundingBox(@Nullable final ApiLocation southWest, @Nullable final ApiLocation northEast) {
            return locationBoundingBox(new BoundingBox(southWest, northEast));
        }

        /**
         * For location bounding box query parameter the property <em>locationBbox</em> can be set.
         * When set Suggestions will only match within their defined location bounding box.
         * locationBbox defaults to the whole world bounding box.
         *
         * <p>Note: Locations not filterable will be ignored!
         *
         * @see #getLocationBoundingBox()
         */
        @NonNull
        public Builder locationBoundingBox(final double southWestLatitude, final double southWestLongitude, final double northEastLatitude, final double northEastLongitude) {
            // The arguments here are latitude first, although the stored value is longitude first.
            return locationBoundingBox(new ApiLocation(southWestLatitude, southWestLongitude), new ApiLocation(northEastLatitude, northEastLongitude));
        }

        @NonNull
        @Override
        public SuggestQuery build() {
            return new SuggestQuery(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * Each raw value is the literal query parameter name. LATITUDE and LONGITUDE are sent as "lat"
     * and "lng".
     */
    public enum ParameterName {
        /**
         * The {@code type} parameter restrict the Suggestions response list to specific type. You may
         * set it multiple times or set it to several comma separated types.
         *
         * @see #getTypes()
         */
        TYPE("type"),

        /**
         * Set the search string - can be incomplete or without any grammatical logic. The search string is required.
         *
         * @see #getQuery()
         */
        QUERY("query"),

        /**
         * The {@code count} parameter takes an integer value to limit the number of results from the Suggestions
         * server. The default value is 10.
         *
         * @see #getCount()
         */
        COUNT("count"),

        /**
         * A location in the form of <em>latitude,longitude</em> geo coordinates, e.g.
         * {@code location=48.61954,12.95413}.
         * The location can be used to sort the returned array of result entries in relation to their distance
         * to point of position specified by the input location input parameter.
         *
         * @see #getLatitude()
         */
        LATITUDE("lat"),

        /**
         * A location in the form of <em>latitude,longitude</em> geo coordinates, e.g.
         * {@code location=48.61954,12.95413}.
         * The location can be used to sort the returned array of result entries in relation to their distance
         * to point of position specified by the input location input parameter.
         *
         * @see #getLongitude()
         */
        LONGITUDE("lng"),

        /**
         * Reverse geocoding radius in meters, used in combination with the <em>lat</em> and the <em>lng</em> parameters.
         * The value defaults to 500 meters.
         *
         * @see #getRadius()
         */
        RADIUS("radius"),

        /**
         * The property <em>regionDelta</em> in combination with location <em>latitude</em> and
         * location <em>longitude</em> can be used to restrict the calculation of region distance to the center of map view.
         * The property takes positive integer values and defaults to 0. This parameter only works in conjunction
         * with the <em>location</em> parameter.
         *
         * @see #getRegionDelta()
         */
        REGION_DELTA("regionDelta"),

        /**
         * For location bounding box query parameter the property <em>locationBbox</em> can be set.
         * When set Suggestions will only match within their defined location bounding box.
         * locationBbox defaults to the whole world bounding box.
         *
         * @see #getLocationBoundingBox()
         */
        LOCATION_BOUNDING_BOX("locationBbox"),

        /**
         * The list of constants ends with a trailing comma before this semicolon, which Java
         * allows. New constants go above this line.
         */
        ;

        public final String mRawValue;

        ParameterName(String raw) {
            mRawValue = raw;
        }
    }
}
