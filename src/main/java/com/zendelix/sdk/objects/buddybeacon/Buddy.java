/*
 * Profile of a beacon buddy: a title, names, an image reference, meta and whether the user may
 * stop following. It is built only through its Builder. The Builder extends IdObject's self-typed
 * builder, so the id and any unknown JSON properties are kept and chained setters still return
 * Buddy.Builder. Equality and hashing come from IdObject, so two buddies with the same id are
 * equal whatever their names.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;

/**
 * A user who follows the user's beacon or whose beacon the user follows.
 */
@JsonDeserialize(builder = Buddy.Builder.class)
public class Buddy extends IdObject {

    private final String mTitle;
    private final String mFirstName;
    private final String mLastName;
    /**
     * Held only as an IdObject, so the image's other properties sit in its additional fields and
     * are read with get(key).
     */
    private final IdObject mPrimaryImage;
    private final Meta mMeta;
    /**
     * Boxed so that an absent value stays distinct from false.
     */
    private final Boolean mCanUnfollow;

    /**
     * isValid() is inherited from IdObject and always returns true, so a buddy without an id still
     * passes.
     */
    private Buddy(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mPrimaryImage = builder.mPrimaryImage;
        mMeta = builder.mMeta;
        mCanUnfollow = builder.mCanUnfollow;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("firstName")
    public String getFirstName() {
        return mFirstName;
    }

    @JsonProperty("lastName")
    public String getLastName() {
        return mLastName;
    }

    @JsonProperty("primaryImage")
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * The buddy's meta; its source names where the buddy comes from.
     */
    @JsonProperty("meta")
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * False when the user may not stop following the buddy; absent counts as true.
     */
    @JsonProperty("canUnfollow")
    public Boolean getCanUnfollow() {
        return mCanUnfollow;
    }

    public boolean canUnfollowBuddyUser() {
        // Example: null and true both give true. Only an explicit false gives false.
        return mCanUnfollow == null || mCanUnfollow;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        // Overrides IdObject.newBuilder with a narrower return type, so copying a Buddy through an
        // IdObject reference still gives a Buddy builder.
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Buddy> {

        private String mTitle;
        private String mFirstName;
        private String mLastName;
        private IdObject mPrimaryImage;
        private Meta mMeta;
        private Boolean mCanUnfollow;

        public Builder() {
        }

        public Builder(Buddy value) {
            // The base constructor copies the id and the additional JSON properties.
            super(value);
            mTitle = value.mTitle;
            mFirstName = value.mFirstName;
            mLastName = value.mLastName;
            mPrimaryImage = value.mPrimaryImage;
            mMeta = value.mMeta;
            mCanUnfollow = value.mCanUnfollow;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("firstName")
        public Builder firstName(String value) {
            mFirstName = value;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String value) {
            mLastName = value;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject value) {
            mPrimaryImage = value;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta value) {
            mMeta = value;
            return this;
        }

        @JsonProperty("canUnfollow")
        public Builder canUnfollow(Boolean value) {
            mCanUnfollow = value;
            return this;
        }

        @Override
        protected Builder self() {
            // Lets the inherited id() and set() return this builder type, so chained calls keep
            // working.
            return this;
        }

        @Override
        public Buddy build() {
            return new Buddy(this);
        }
    }
}
