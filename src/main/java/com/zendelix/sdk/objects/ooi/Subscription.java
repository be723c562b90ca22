package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A paid membership subscription of a user.
 */
@JsonDeserialize(builder = Subscription.Builder.class)
public class Subscription {

    private final Platform mPlatform;
    private final Status mStatus;
    private final String mBuyPlace;
    private final String mBuyPlaceDisplayName;
    private final String mPaymentDate;

    public Platform getPlatform() {
        return mPlatform;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getBuyPlace() {
        return mBuyPlace;
    }

    public String getBuyPlaceDisplayName() {
        return mBuyPlaceDisplayName;
    }

    public String getPaymentDate() {
        return mPaymentDate;
    }

    private Subscription(Builder builder) {
        mPlatform = builder.mPlatform;
        mStatus = builder.mStatus;
        mBuyPlace = builder.mBuyPlace;
        mBuyPlaceDisplayName = builder.mBuyPlaceDisplayName;
        mPaymentDate = builder.mPaymentDate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Platform mPlatform;
        private Status mStatus;
        private String mBuyPlace;
        private String mBuyPlaceDisplayName;
        private String mPaymentDate;

        public Builder() {
        }

        public Builder(Subscription value) {
            mPlatform = value.mPlatform;
            mStatus = value.mStatus;
            mBuyPlace = value.mBuyPlace;
            mBuyPlaceDisplayName = value.mBuyPlaceDisplayName;
            mPaymentDate = value.mPaymentDate;
        }

        @JsonProperty("platform")
        public Builder platform(Platform value) {
            mPlatform = value;
            return this;
        }

        @JsonProperty("status")
        public Builder status(Status value) {
            mStatus = value;
            return this;
        }

        @JsonProperty("buyPlace")
        public Builder buyPlace(String value) {
            mBuyPlace = value;
            return this;
        }

        @JsonProperty("buyPlaceDisplayName")
        public Builder buyPlaceDisplayName(String value) {
            mBuyPlaceDisplayName = value;
            return this;
        }

        @JsonProperty("paymentDate")
        public Builder paymentDate(String value) {
            mPaymentDate = value;
            return this;
        }

        public Subscription build() {
            return new Subscription(this);
        }
    }

    public enum Platform {
        @JsonProperty("android")
        ANDROID("android"),

        @JsonProperty("ios")
        IOS("ios"),

        @JsonProperty("web")
        WEB("web");

        public final String mRawValue;

        Platform(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Platform from(String rawValue) {
            for (Platform value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum Status {
        @JsonProperty("active")
        ACTIVE("active"),

        @JsonProperty("cancelled")
        CANCELLED("cancelled"),

        @JsonProperty("expired")
        EXPIRED("expired");

        public final String mRawValue;

        Status(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Status from(String rawValue) {
            for (Status value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
