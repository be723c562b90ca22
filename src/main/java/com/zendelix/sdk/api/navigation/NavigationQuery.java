/*
 * Holds navigation options as named raw parameters in the inherited GetQuery store, which
 * NavigationApi writes into the request URL through appendAsParams. Builder setters turn typed
 * values into raw values under ParameterName keys, and the getters read them back, turning them
 * into types again and supplying defaults. A query is made only through Builder.build, and
 * newBuilder starts a builder from an existing query so it can be changed.
 */
package com.zendelix.sdk.api.navigation;

import androidx.annotation.Nullable;

import com.zendelix.sdk.RoutingModule;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NavigationQuery extends GetQuery {

    public static final class Builder extends GetQueryBuilder<Builder, NavigationQuery> {

        public Builder() {
        }

        public Builder(NavigationQuery query) {
            super(query);
        }

        /**
         * A single source becomes a one-element set; null is passed on unchanged to the set
         * overload.
         */
        public Builder source(@Nullable RoutingModule.RoutingSource source) {
            return sources(source != null ? CollectionUtils.wrapInSet(source) : null);
        }

        public Builder sources(@Nullable RoutingModule.RoutingSource... sources) {
            // Varargs go into a HashSet, so duplicates collapse and order is not kept.
            return sources(sources != null ? new HashSet<>(Arrays.asList(sources)) : null);
        }

        public Builder sources(@Nullable Set<RoutingModule.RoutingSource> sources) {
            // Each source is stored as its mRawValue string, which getSources maps back through
            // RoutingSource.from.
            return set(ParameterName.SOURCES.mRawValue, sources, source -> source.mRawValue);
        }

        public Builder profile(@Nullable String profile) {
            return set(ParameterName.PROFILE.mRawValue, profile);
        }

        public Builder speed(@Nullable Double speed) {
            return set(ParameterName.SPEED.mRawValue, speed);
        }

        public Builder quantityFormat(FilterQuery.QuantityFormat quantityFormat) {
            // quantityFormat must not be null, since its mRawValue is read directly.
            return set(ParameterName.QUANTITY_FORMAT.mRawValue, quantityFormat.mRawValue);
        }

        public Builder skipSnapToNetwork(boolean skipSnapToNetwork) {
            return set(ParameterName.SKIP_SNAP_TO_NETWORK.mRawValue, skipSnapToNetwork);
        }

        public Builder reverse(boolean reverse) {
            return set(ParameterName.REVERSE.mRawValue, reverse);
        }

        public Builder fallbackLanguageCode(@Nullable String fallbackLanguage) {
            return set(ParameterName.FALLBACK_LANGUAGE_CODE.mRawValue, fallbackLanguage);
        }

        @Override
        public NavigationQuery build() {
            return new NavigationQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * mRawValue of each constant is the parameter name in the request URL and the key in the query
     * store.
     */
    public enum ParameterName {
        QUANTITY_FORMAT("qFormat"),
        PROFILE("profile"),
        SPEED("speed"),
        SKIP_SNAP_TO_NETWORK("skipSnapToNetwork"),
        REVERSE("reverse"),
        SOURCES("sources"),
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Private, so a query can be made only through Builder.build.
     */
    private NavigationQuery(Builder builder) {
        super(builder);
    }

    @Nullable
    public Set<RoutingModule.RoutingSource> getSources() {
        return getTypedValuesSet(ParameterName.SOURCES.mRawValue, RoutingModule.RoutingSource::from);
    }

    @Nullable
    public FilterQuery.QuantityFormat getQuantityFormat() {
        // The stored raw string is mapped back to a QuantityFormat by QuantityFormat.from.
        return FilterQuery.QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.mRawValue));
    }

    @Nullable
    public String getProfile() {
        return getStringValue(ParameterName.PROFILE.mRawValue);
    }

    @Nullable
    public Double getSpeed() {
        // NaN is the default that marks a missing value, so a speed that was never set is returned
        // as null instead of a number.
        double speed = getDoubleValue(ParameterName.SPEED.mRawValue, Double.NaN);
        return Double.isNaN(speed) ? null : speed;
    }

    public boolean skipSnapToNetwork() {
        // Defaults to false when the flag was never set; reverse below follows the same rule.
        return getBoolean(ParameterName.SKIP_SNAP_TO_NETWORK.mRawValue, false);
    }

    public boolean reverse() {
        return getBoolean(ParameterName.REVERSE.mRawValue, false);
    }

    @Nullable
    public String getFallbackLanguageCode() {
        return getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.mRawValue);
    }

    @Override
    public Builder newBuilder() {
        // The new builder starts from this query's values, so changing it leaves this query
        // untouched and build yields a new query.
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

}
