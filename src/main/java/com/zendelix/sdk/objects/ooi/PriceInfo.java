/*
 * Carries a name, a numeric price, a display text and a user-access flag as an immutable value.
 * Jackson fills PriceInfo.Builder through one annotated setter per JSON key, and build() passes
 * the builder to the private constructor. newBuilder() copies the values back into a fresh builder
 * for making a changed copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Price information: of a premium ooi (meta.premium), a hut, a lodging or a literature item.
 */
@JsonDeserialize(builder = PriceInfo.Builder.class)
public class PriceInfo {

    private final String mName;
    /**
     * Boxed Double, so a missing price stays null and can be told apart from a price of 0; any
     * display form of the price arrives separately in mPriceText.
     */
    private final Double mPrice;
    private final String mPriceText;
    private final boolean mIsUserAccess;

    public String getName() {
        return mName;
    }

    public Double getPrice() {
        return mPrice;
    }

    public String getPriceText() {
        return mPriceText;
    }

    /**
     * Keeps the serialized key "isUserAccess" instead of the "userAccess" that Jackson would
     * derive from an is-getter, so it matches the builder setter.
     */
    @JsonProperty("isUserAccess")
    public boolean isUserAccess() {
        return mIsUserAccess;
    }

    private PriceInfo(Builder builder) {
        mName = builder.mName;
        mPrice = builder.mPrice;
        mPriceText = builder.mPriceText;
        mIsUserAccess = builder.mIsUserAccess;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private Double mPrice;
        private String mPriceText;
        /**
         * A primitive boolean, so when the key is absent from the JSON the flag stays false.
         */
        private boolean mIsUserAccess;

        public Builder() {
        }

        public Builder(PriceInfo value) {
            mName = value.mName;
            mPrice = value.mPrice;
            mPriceText = value.mPriceText;
            mIsUserAccess = value.mIsUserAccess;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("price")
        public Builder price(Double value) {
            mPrice = value;
            return this;
        }

        @JsonProperty("priceText")
        public Builder priceText(String value) {
            mPriceText = value;
            return this;
        }

        @JsonProperty("isUserAccess")
        public Builder isUserAccess(boolean value) {
            mIsUserAccess = value;
            return this;
        }

        public PriceInfo build() {
            return new PriceInfo(this);
        }
    }
}
