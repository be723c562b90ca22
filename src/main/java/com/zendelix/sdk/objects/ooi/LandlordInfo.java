/*
 * Pairs a landlord's name with a Contact, built through a nested Builder that Jackson uses to read
 * JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Landlord of a hut, lodging or poi.
 */
@JsonDeserialize(builder = LandlordInfo.Builder.class)
public class LandlordInfo {

    private final String mName;
    /**
     * Deserialized through Contact's own builder, and null when the JSON has no contact key.
     */
    private final Contact mContact;

    public String getName() {
        return mName;
    }

    public Contact getContact() {
        return mContact;
    }

    private LandlordInfo(Builder builder) {
        mName = builder.mName;
        mContact = builder.mContact;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private Contact mContact;

        public Builder() {
        }

        /**
         * Shares the Contact reference with the source. To change one contact detail, when
         * getContact() is not null, build a new Contact from getContact().newBuilder() and pass it
         * to contact().
         */
        public Builder(LandlordInfo value) {
            mName = value.mName;
            mContact = value.mContact;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact value) {
            mContact = value;
            return this;
        }

        public LandlordInfo build() {
            return new LandlordInfo(this);
        }
    }
}
