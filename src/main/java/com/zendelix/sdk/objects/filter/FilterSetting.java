/*
 * Joins a query parameter name with how its values enter the query (Filter) and how the setting is
 * presented (FilterUI). Jackson fills it through the Builder from the "name", "filter" and "ui"
 * keys, and newBuilder() gives a pre-filled Builder for changed copies.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A filter the user can set, e.g. difficulty or sort order.
 */
@JsonDeserialize(builder = FilterSetting.Builder.class)
public class FilterSetting implements Validatable {

    private final String mName;
    private final Filter mFilter;
    private final FilterUI mUi;

    private FilterSetting(Builder builder) {
        mName = builder.mName;
        mFilter = builder.mFilter;
        mUi = builder.mUi;
    }

    /**
     * The query parameter the setting sets.
     */
    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("filter")
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * The getter is getUI while the field and builder setter use ui. The annotations give both the
     * JSON key "ui".
     */
    @JsonProperty("ui")
    public FilterUI getUI() {
        return mUi;
    }

    /**
     * All three parts must be present, but nothing inside the Filter or FilterUI is checked. A
     * setting with a null Filter type or an empty value list still passes.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return mName != null && mFilter != null && mUi != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private Filter mFilter;
        private FilterUI mUi;

        public Builder() {
        }

        public Builder(FilterSetting value) {
            mName = value.mName;
            mFilter = value.mFilter;
            mUi = value.mUi;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("filter")
        public Builder filter(Filter value) {
            mFilter = value;
            return this;
        }

        @JsonProperty("ui")
        public Builder ui(FilterUI value) {
            mUi = value;
            return this;
        }

        public FilterSetting build() {
            return new FilterSetting(this);
        }
    }
}
