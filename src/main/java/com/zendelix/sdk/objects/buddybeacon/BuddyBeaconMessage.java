/*
 * Immutable position report that JSON fills through its Builder: sender, point, accuracy, speed,
 * battery, device info and two timestamps. It is neither an IdObject nor Validatable, so it has no
 * id, compares by identity and has no validity check. Every field is nullable and stays null when
 * the JSON leaves it out. The timestamps are kept as raw strings, so the caller must parse them to
 * order them or do time arithmetic.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * One position report of a buddy beacon.
 */
@JsonDeserialize(builder = BuddyBeaconMessage.Builder.class)
public class BuddyBeaconMessage {

    /**
     * The full sender profile, so the buddy's names and image come with every message.
     */
    private final Buddy mBuddy;
    /**
     * Read through ApiLocation's builder, so a point without altitude has a NaN altitude, and one
     * without lat or lng has NaN coordinates.
     */
    private final ApiLocation mPoint;
    /**
     * Boxed, so a report without accuracy is null, which is not the same as an accuracy of 0 m.
     */
    private final Double mAccuracy;
    private final DeviceInfo mDeviceInfo;
    /**
     * Boxed, so a battery level that was not reported is null rather than 0.
     */
    private final Integer mBatteryPercent;
    private final Double mSpeed;
    private final String mMessageDateTime;
    /**
     * When this string equals messageDateTime the message is the last one, so comparing the two
     * tells whether more reports are due.
     */
    private final String mExpectNextDateTime;

    private BuddyBeaconMessage(Builder builder) {
        mBuddy = builder.mBuddy;
        mPoint = builder.mPoint;
        mAccuracy = builder.mAccuracy;
        mDeviceInfo = builder.mDeviceInfo;
        mBatteryPercent = builder.mBatteryPercent;
        mSpeed = builder.mSpeed;
        mMessageDateTime = builder.mMessageDateTime;
        mExpectNextDateTime = builder.mExpectNextDateTime;
    }

    /**
     * The sender.
     */
    @JsonProperty("buddy")
    public Buddy getBuddy() {
        return mBuddy;
    }

    @JsonProperty("point")
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * Horizontal accuracy in meters.
     */
    @JsonProperty("accuracy")
    public Double getAccuracy() {
        return mAccuracy;
    }

    @JsonProperty("deviceInfo")
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @JsonProperty("batteryPercent")
    public Integer getBatteryPercent() {
        return mBatteryPercent;
    }

    /**
     * Meters per second.
     */
    @JsonProperty("speed")
    public Double getSpeed() {
        return mSpeed;
    }

    /**
     * When the message was made (ISO 8601).
     */
    @JsonProperty("messageDateTime")
    public String getMessageDateTime() {
        return mMessageDateTime;
    }

    /**
     * When the next message is due (ISO 8601); the time of the message itself for the last one.
     */
    @JsonProperty("expectNextDateTime")
    public String getExpectNextDateTime() {
        return mExpectNextDateTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Buddy mBuddy;
        private ApiLocation mPoint;
        private Double mAccuracy;
        private DeviceInfo mDeviceInfo;
        private Integer mBatteryPercent;
        private Double mSpeed;
        private String mMessageDateTime;
        private String mExpectNextDateTime;

        public Builder() {
        }

        /**
         * Copies references only, so the nested Buddy, point and device info are shared with the
         * original.
         */
        public Builder(BuddyBeaconMessage value) {
            mBuddy = value.mBuddy;
            mPoint = value.mPoint;
            mAccuracy = value.mAccuracy;
            mDeviceInfo = value.mDeviceInfo;
            mBatteryPercent = value.mBatteryPercent;
            mSpeed = value.mSpeed;
            mMessageDateTime = value.mMessageDateTime;
            mExpectNextDateTime = value.mExpectNextDateTime;
        }

        @JsonProperty("buddy")
        public Builder buddy(Buddy value) {
            mBuddy = value;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        @JsonProperty("accuracy")
        public Builder accuracy(Double value) {
            mAccuracy = value;
            return this;
        }

        @JsonProperty("deviceInfo")
        public Builder deviceInfo(DeviceInfo value) {
            mDeviceInfo = value;
            return this;
        }

        @JsonProperty("batteryPercent")
        public Builder batteryPercent(Integer value) {
            mBatteryPercent = value;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Double value) {
            mSpeed = value;
            return this;
        }

        @JsonProperty("messageDateTime")
        public Builder messageDateTime(String value) {
            mMessageDateTime = value;
            return this;
        }

        @JsonProperty("expectNextDateTime")
        public Builder expectNextDateTime(String value) {
            mExpectNextDateTime = value;
            return this;
        }

        /**
         * No field is checked, so a message built empty returns null from every getter.
         */
        public BuddyBeaconMessage build() {
            return new BuddyBeaconMessage(this);
        }
    }
}
