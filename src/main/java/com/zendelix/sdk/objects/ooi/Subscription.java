/*
 * Immutable record of a purchased subscription: the platform, its status, the bought content's id
 * and title, order id, price, place of purchase and payment date. Jackson fills the Builder
 * through annotated setters and calls build(), and the private constructor takes all nine values
 * over unchanged; newBuilder() copies them back into a Builder. Two nested enums map the platform
 * and status strings, both through Jackson annotations and through from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A paid membership subscription of a user: the plan (payed content), where it was bought and its state.
 */
@JsonDeserialize(builder = Subscription.Builder.class)
public class Subscription {

    private final Platform mPlatform;
    private final Status mStatus;
    /**
     * The JSON key payedContentId is bound through the setter's annotation, so renaming this field
     * or its getter does not change what is read.
     */
    private final String mPayedContentId;
    private final String mPayedContentTitle;
    private final String mOrderId;
    /**
     * PriceInfo is held by reference, so the Builder and the built object share the same instance.
     */
    private final PriceInfo mPriceInfo;
    private final String mBuyPlace;
    private final String mBuyPlaceDisplayName;
    /**
     * Held as the raw String from the JSON. No date parsing or format check happens here, so
     * callers must parse it themselves.
     */
    private final String mPaymentDate;

    public Platform getPlatform() {
        return mPlatform;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getPayedContentId() {
        return mPayedContentId;
    }

    public String getPayedContentTitle() {
        return mPayedContentTitle;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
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
        mPayedContentId = builder.mPayedContentId;
        mPayedContentTitle = builder.mPayedContentTitle;
        mOrderId = builder.mOrderId;
        mPriceInfo = builder.mPriceInfo;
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
        private String mPayedContentId;
        private String mPayedContentTitle;
        private String mOrderId;
        private PriceInfo mPriceInfo;
        private String mBuyPlace;
        private String mBuyPlaceDisplayName;
        private String mPaymentDate;

        public Builder() {
        }

        /**
         * Carries all nine values, so a new status can be set on a copy with
         * subscription.newBuilder().status(Status.CANCELLED).build().
         */
        public Builder(Subscription value) {
            mPlatform = value.mPlatform;
            mStatus = value.mStatus;
            mPayedContentId = value.mPayedContentId;
            mPayedContentTitle = value.mPayedContentTitle;
            mOrderId = value.mOrderId;
            mPriceInfo = value.mPriceInfo;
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

        @JsonProperty("payedContentId")
        public Builder payedContentId(String value) {
            mPayedContentId = value;
            return this;
        }

        @JsonProperty("payedContentTitle")
        public Builder payedContentTitle(String value) {
            mPayedContentTitle = value;
            return this;
        }

        @JsonProperty("orderId")
        public Builder orderId(String value) {
            mOrderId = value;
            return this;
        }

        @JsonProperty("priceInfo")
        public Builder priceInfo(PriceInfo value) {
            mPriceInfo = value;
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

        /**
         * No field is required: a Subscription with every value null is built without complaint.
         */
        public Subscription build() {
            return new Subscription(this);
        }
    }

    /**
     * UNKNOWN is an ordinary constant. from() reaches it only for the exact string "unknown", and
     * any unmatched string yields null rather than UNKNOWN.
     */
    public enum Platform {
        @JsonProperty("googlePlayBilling")
        GOOGLE_PLAY_BILLING("googlePlayBilling"),

        @JsonProperty("appleStore")
        APPLE_STORE("appleStore"),

        @JsonProperty("brainTree")
        BRAIN_TREE("brainTree"),

        @JsonProperty("voucher")
        VOUCHER("voucher"),

        @JsonProperty("unknown")
        UNKNOWN("unknown");

        public final String mRawValue;

        Platform(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Platform from(String rawValue) {
            // Case-sensitive scan over five constants: from("voucher") returns VOUCHER, while
            // "Voucher" or null returns null.
            for (Platform value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * The three states are independent constants; nothing here orders them or restricts changes
     * between them.
     */
    public enum Status {
        @JsonProperty("active")
        ACTIVE("active"),

        @JsonProperty("cancelled")
        CANCELLED("cancelled"),

        @JsonProperty("terminated")
        TERMINATED("terminated");

        public final String mRawValue;

        Status(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Status from(String rawValue) {
            // Same lookup as Platform.from: from("cancelled") returns CANCELLED, and any other
            // spelling, such as "canceled", returns null.
            for (Status value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
