/*
 * Value class for the contact details of an ooi or user, created only through its nested Builder.
 * Jackson reads JSON into it by calling the Builder's @JsonProperty setters for each key present
 * and then build(). build() hands the builder to the private constructor, which copies each field
 * once into final fields. newBuilder() starts a Builder preloaded from an existing instance, so a
 * changed copy can be made without touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Contact data of an ooi or user.
 */
@JsonDeserialize(builder = Contact.Builder.class)
public class Contact {

    private final Address mAddress;
    private final String mPhone;
    private final String mCellPhone;
    private final String mFax;
    private final String mEmail;
    private final String mHomepage;

    public Address getAddress() {
        return mAddress;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public String getFax() {
        return mFax;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getHomepage() {
        return mHomepage;
    }

    /**
     * Only way to create an instance. Any key missing from the JSON leaves its field null, because
     * a fresh builder starts with every field null.
     */
    private Contact(Builder builder) {
        mAddress = builder.mAddress;
        mPhone = builder.mPhone;
        mCellPhone = builder.mCellPhone;
        mFax = builder.mFax;
        mEmail = builder.mEmail;
        mHomepage = builder.mHomepage;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies field references, not the objects behind them, so the new builder and this instance
     * share the same Address.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Address mAddress;
        private String mPhone;
        private String mCellPhone;
        private String mFax;
        private String mEmail;
        private String mHomepage;

        /**
         * Empty builder: every field starts null, so build() with no setter calls yields a Contact
         * whose getters all return null.
         */
        public Builder() {
        }

        public Builder(Contact value) {
            mAddress = value.mAddress;
            mPhone = value.mPhone;
            mCellPhone = value.mCellPhone;
            mFax = value.mFax;
            mEmail = value.mEmail;
            mHomepage = value.mHomepage;
        }

        /**
         * Each setter stores the value as given, with no checks, and returns the same builder so
         * calls chain. Calling a setter twice keeps the last value.
         */
        @JsonProperty("address")
        public Builder address(Address value) {
            mAddress = value;
            return this;
        }

        @JsonProperty("phone")
        public Builder phone(String value) {
            mPhone = value;
            return this;
        }

        @JsonProperty("cellPhone")
        public Builder cellPhone(String value) {
            mCellPhone = value;
            return this;
        }

        @JsonProperty("fax")
        public Builder fax(String value) {
            mFax = value;
            return this;
        }

        @JsonProperty("email")
        public Builder email(String value) {
            mEmail = value;
            return this;
        }

        @JsonProperty("homepage")
        public Builder homepage(String value) {
            mHomepage = value;
            return this;
        }

        /**
         * May be called more than once. Each call yields a new Contact from the builder's current
         * values.
         */
        public Contact build() {
            return new Contact(this);
        }
    }
}
