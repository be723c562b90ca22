/*
 * Stored record that pairs a buddy's id with the last BuddyBeaconMessage received. It is built
 * through IdObject's self-typed builder, so extra JSON properties survive a round trip.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The beacon of one buddy, as stored on the device: the buddy's latest message.
 */
@JsonDeserialize(builder = BuddyBeacon.Builder.class)
public class BuddyBeacon extends IdObject {

    private final BuddyBeaconMessage mMessage;

    private BuddyBeacon(Builder builder) {
        super(builder);
        mMessage = builder.mMessage;
    }

    /**
     * The latest message of the buddy.
     */
    @JsonProperty("message")
    public BuddyBeaconMessage getMessage() {
        return mMessage;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Unlike IdObject, this needs both a non-empty id and a message. A null or empty id, or no
        // message, makes the beacon invalid.
        return hasId() && mMessage != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        // Covariant override of IdObject.newBuilder, so the copy keeps the message.
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, BuddyBeacon> {

        private BuddyBeaconMessage mMessage;

        public Builder() {
        }

        public Builder(BuddyBeacon value) {
            super(value);
            // super(value) has already copied the id and the additional properties.
            mMessage = value.mMessage;
        }

        @JsonProperty("message")
        public Builder message(BuddyBeaconMessage value) {
            mMessage = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public BuddyBeacon build() {
            return new BuddyBeacon(this);
        }
    }
}
