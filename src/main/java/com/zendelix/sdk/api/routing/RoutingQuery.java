/*
 * Keeps routing parameters in GetQuery's parameter store under the raw names of ParameterName.
 * Builder setters turn typed values into those raw values: locations become two coordinates, a
 * mode becomes a lower-case name, and properties become a set of strings. getProperties parses the
 * strings back through Property.from. To change a query, take newBuilder(), which starts from this
 * query's parameters, then call build().
 */
package com.zendelix.sdk.api.routing;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.edit.RoutingMode;

import java.util.Locale;
import java.util.Set;

/**
 * Parameters of one routed segment: its start ({@code lat0}, {@code lng0}) and end ({@code lat1},
 * {@code lng1}), the routing
 * {@code mode}, {@code profile} and {@code speed} (km/h), and the extra {@code properties} the
 * route should carry per coordinate.
 */
public class RoutingQuery extends GetQuery {

    /**
     * Extra information along the route.
     */
    public enum Property {
        WAYTYPE("waytype"),
        CROSSING("crossing"),
        CARRY("carry");

        public final String mRawValue;

        Property(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns null for any raw value that matches no constant, including null.
         */
        @Nullable
        public static Property from(String rawValue) {
            for (Property property : values()) {
                if (property.mRawValue.equals(rawValue)) {
                    return property;
                }
            }

            return null;
        }
    }

    public enum ParameterName {
        FROM_LATITUDE("lat0"),
        FROM_LONGITUDE("lng0"),
        TO_LATITUDE("lat1"),
        TO_LONGITUDE("lng1"),
        MODE("mode"),
        PROFILE("profile"),
        SPEED("speed"),
        PROPERTIES("properties");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private RoutingQuery(Builder builder) {
        super(builder);
    }

    @Nullable
    public String getProfile() {
        return getStringValue(ParameterName.PROFILE.mRawValue);
    }

    @Nullable
    public Set<Property> getProperties() {
        // Each stored string is mapped through Property.from, so a value the enum doesn't know
        // maps to null.
        return getTypedValuesSet(ParameterName.PROPERTIES.mRawValue, Property::from);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends GetQueryBuilder<Builder, RoutingQuery> {

        public Builder() {
        }

        public Builder(RoutingQuery query) {
            super(query);
        }

        public Builder from(@Nullable ApiLocation from) {
            set(ParameterName.FROM_LATITUDE.mRawValue, from != null ? from.getLatitude() : null);
            // Both coordinates are written together, so a null location passes null for latitude
            // and longitude alike. The first set's return value is ignored because it is the same
            // builder.
            return set(ParameterName.FROM_LONGITUDE.mRawValue, from != null ? from.getLongitude() : null);
        }

        public Builder to(@Nullable ApiLocation to) {
            set(ParameterName.TO_LATITUDE.mRawValue, to != null ? to.getLatitude() : null);
            return set(ParameterName.TO_LONGITUDE.mRawValue, to != null ? to.getLongitude() : null);
        }

        /**
         * The mode's constant name in lower case, e.g. "activity".
         */
        public Builder mode(@Nullable RoutingMode mode) {
            // Locale.ENGLISH keeps the lower-casing independent of the device locale.
            return set(ParameterName.MODE.mRawValue, mode != null ? mode.name().toLowerCase(Locale.ENGLISH) : null);
        }

        public Builder profile(@Nullable String profile) {
            return set(ParameterName.PROFILE.mRawValue, profile);
        }

        public Builder speed(@Nullable Double speed) {
            return set(ParameterName.SPEED.mRawValue, speed);
        }

        public Builder properties(@Nullable Set<Property> properties) {
            // Each property is stored by its raw value; for example, {WAYTYPE, CARRY} becomes
            // "waytype" and "carry".
            return set(ParameterName.PROPERTIES.mRawValue, properties, property -> property.mRawValue);
        }

        @Override
        public RoutingQuery build() {
            return new RoutingQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
