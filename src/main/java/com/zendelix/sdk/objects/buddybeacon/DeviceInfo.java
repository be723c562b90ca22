/*
 * Immutable value describing the sending device, built through its nested Builder and both read
 * and written as JSON with Jackson. Deserialization creates a Builder, calls the
 * @JsonProperty-annotated setter matching each JSON key, then calls build(); serialization goes
 * through the annotated getters under the same five keys. newBuilder() seeds a Builder from an
 * existing instance, so one field can be changed and a new object built.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The device a buddy beacon message is sent from.
 */
@JsonDeserialize(builder = DeviceInfo.Builder.class)
public class DeviceInfo {

    private final String mName;
    private final String mModel;
    private final String mVersion;
    private final String mAppVersion;
    private final String mExternalId;

    /**
     * Copies the builder's five values once, so later changes to the builder do not reach an
     * instance already built.
     */
    private DeviceInfo(Builder builder) {
        mName = builder.mName;
        mModel = builder.mModel;
        mVersion = builder.mVersion;
        mAppVersion = builder.mAppVersion;
        mExternalId = builder.mExternalId;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("model")
    public String getModel() {
        return mModel;
    }

    /**
     * Operating system version.
     */
    @JsonProperty("version")
    public String getVersion() {
        return mVersion;
    }

    @JsonProperty("appVersion")
    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * An id of the device that stays the same for the app version.
     */
    @JsonProperty("externalId")
    public String getExternalId() {
        return mExternalId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private String mModel;
        private String mVersion;
        private String mAppVersion;
        private String mExternalId;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(): it starts from every field of the given instance,
         * so only the setters called afterwards change the rebuilt object.
         */
        public Builder(DeviceInfo value) {
            mName = value.mName;
            mModel = value.mModel;
            mVersion = value.mVersion;
            mAppVersion = value.mAppVersion;
            mExternalId = value.mExternalId;
        }

        /**
         * Each setter returns the same builder so calls chain; any value, null included, is
         * accepted, and a key absent from the JSON leaves its field null.
         */
        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("model")
        public Builder model(String value) {
            mModel = value;
            return this;
        }

        @JsonProperty("version")
        public Builder version(String value) {
            mVersion = value;
            return this;
        }

        @JsonProperty("appVersion")
        public Builder appVersion(String value) {
            mAppVersion = value;
            return this;
        }

        @JsonProperty("externalId")
        public Builder externalId(String value) {
            mExternalId = value;
            return this;
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }
}
