/*
 * Immutable postal address built by the nested Builder, which Jackson uses for the JSON keys
 * street, housenumber, zipcode, town and country. It extends IdObject, and its builder extends
 * IdObject.BaseBuilder, passing itself as the self type so inherited setters stay chainable as
 * Address.Builder. The super(builder) and super(value) calls carry the inherited state on the
 * IdObject side. setTitle stores a title through the inherited set method instead of a field of
 * its own.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A postal address. Further keys (title, county, state) are kept as any-properties.
 */
@JsonDeserialize(builder = Address.Builder.class)
public class Address extends IdObject {

    private final String mStreet;
    private final String mHousenumber;
    private final String mZipcode;
    private final String mTown;
    private final String mCountry;

    public String getStreet() {
        return mStreet;
    }

    public String getHousenumber() {
        return mHousenumber;
    }

    public String getZipcode() {
        return mZipcode;
    }

    public String getTown() {
        return mTown;
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * All five address fields stay null unless they were set; nothing is validated here.
     */
    private Address(Builder builder) {
        super(builder);
        mStreet = builder.mStreet;
        mHousenumber = builder.mHousenumber;
        mZipcode = builder.mZipcode;
        mTown = builder.mTown;
        mCountry = builder.mCountry;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Address> {

        private String mStreet;
        private String mHousenumber;
        private String mZipcode;
        private String mTown;
        private String mCountry;

        public Builder() {
        }

        /**
         * Calls super(value) so the IdObject part is carried over along with the five address
         * fields.
         */
        public Builder(Address value) {
            super(value);
            mStreet = value.mStreet;
            mHousenumber = value.mHousenumber;
            mZipcode = value.mZipcode;
            mTown = value.mTown;
            mCountry = value.mCountry;
        }

        @JsonProperty("street")
        public Builder street(String value) {
            mStreet = value;
            return this;
        }

        @JsonProperty("housenumber")
        public Builder housenumber(String value) {
            mHousenumber = value;
            return this;
        }

        @JsonProperty("zipcode")
        public Builder zipcode(String value) {
            mZipcode = value;
            return this;
        }

        @JsonProperty("town")
        public Builder town(String value) {
            mTown = value;
            return this;
        }

        @JsonProperty("country")
        public Builder country(String value) {
            mCountry = value;
            return this;
        }

        /**
         * Stores the title as the "title" any-property.
         */
        public Builder setTitle(String title) {
            return set("title", title);
        }

        /**
         * Lets the generic base builder return this concrete type. setTitle depends on this,
         * because it returns the result of set directly as a Builder.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Address build() {
            return new Address(this);
        }
    }
}
