/*
 * Carries one purchasable map feature, with its id, title, store name and purchase flag, as an
 * immutable value. It is read from JSON through the nested Builder, whose annotated setters map
 * each key. To change a feature, callers take newBuilder, set the changed fields and build a fresh
 * object.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A map feature that has to be bought.
 */
@JsonDeserialize(builder = PayFeature.Builder.class)
public class PayFeature implements Validatable {

    private final String mId;
    private final String mTitle;
    private final String mName;
    /**
     * A primitive, so it reads false when the JSON has no "purchased" key or the builder never
     * sets it.
     */
    private final boolean mPurchased;

    private PayFeature(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mName = builder.mName;
        mPurchased = builder.mPurchased;
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    /**
     * True when the user bought the feature.
     */
    /**
     * The store's product name (SKU) of the feature.
     */
    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("purchased")
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Only the id is required; title, name and the purchase flag may all be absent.
        return mId != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mId;
        private String mTitle;
        private String mName;
        private boolean mPurchased;

        public Builder() {
        }

        /**
         * Copies every field of an existing feature, including the purchase flag, so a rebuilt
         * copy differs only in what the caller sets afterwards.
         */
        public Builder(PayFeature value) {
            mId = value.mId;
            mTitle = value.mTitle;
            mName = value.mName;
            mPurchased = value.mPurchased;
        }

        @JsonProperty("id")
        public Builder id(String value) {
            mId = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        /**
         * The setter name differs in style from the other setters, but the annotation binds it to
         * the "purchased" key, so Jackson routes that key here.
         */
        @JsonProperty("purchased")
        public Builder isPurchased(boolean value) {
            mPurchased = value;
            return this;
        }

        public PayFeature build() {
            return new PayFeature(this);
        }
    }
}
