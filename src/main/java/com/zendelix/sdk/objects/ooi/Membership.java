/*
 * Describes a user's membership: level, business level, title, a pro flag and the list of
 * subscriptions, all fixed once built. Jackson reads it through Membership.Builder, one annotated
 * setter per JSON key, and build() hands the builder to the private constructor. The subscriptions
 * list is passed through CollectionUtils.safeCopy both there and when newBuilder() seeds a builder
 * from an existing membership.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Membership level of a user (pro, pro+...).
 */
@JsonDeserialize(builder = Membership.Builder.class)
public class Membership {

    private final int mLevel;
    private final int mBusinessLevel;
    private final String mTitle;
    private final boolean mIsProUser;
    private final List<Subscription> mSubscriptions;

    public int getLevel() {
        return mLevel;
    }

    public int getBusinessLevel() {
        return mBusinessLevel;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Without the annotation Jackson would name this is-getter "proUser"; pinning it to
     * "isProUser" keeps the serialized key equal to the one the builder's isProUser setter reads.
     */
    @JsonProperty("isProUser")
    public boolean isProUser() {
        return mIsProUser;
    }

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    private Membership(Builder builder) {
        mLevel = builder.mLevel;
        mBusinessLevel = builder.mBusinessLevel;
        mTitle = builder.mTitle;
        mIsProUser = builder.mIsProUser;
        mSubscriptions = CollectionUtils.safeCopy(builder.mSubscriptions);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        /**
         * These are primitive fields, so a level, business level or pro flag missing from the JSON
         * stays 0 or false, and absence reads the same as a real 0 or false.
         */
        private int mLevel;
        private int mBusinessLevel;
        private String mTitle;
        private boolean mIsProUser;
        private List<Subscription> mSubscriptions;

        public Builder() {
        }

        public Builder(Membership value) {
            mLevel = value.mLevel;
            mBusinessLevel = value.mBusinessLevel;
            mTitle = value.mTitle;
            mIsProUser = value.mIsProUser;
            mSubscriptions = CollectionUtils.safeCopy(value.mSubscriptions);
        }

        @JsonProperty("level")
        public Builder level(int value) {
            mLevel = value;
            return this;
        }

        @JsonProperty("businessLevel")
        public Builder businessLevel(int value) {
            mBusinessLevel = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("isProUser")
        public Builder isProUser(boolean value) {
            mIsProUser = value;
            return this;
        }

        @JsonProperty("subscriptions")
        public Builder subscriptions(List<Subscription> value) {
            // Stores the list as given; it is passed through safeCopy only when build() runs.
            mSubscriptions = value;
            return this;
        }

        public Membership build() {
            return new Membership(this);
        }
    }
}
