/*
 * Immutable signpost data pairing a Pole with a reachability type given as a PlatformDataObject.
 * Jackson fills the Builder through the annotated setters, mapping the JSON key "reachabilityType"
 * to the second field, and calls build(). newBuilder() carries both references back into a
 * Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

/**
 * Signpost data of a facility.
 */
@JsonDeserialize(builder = SignpostInfo.Builder.class)
public class SignpostInfo {

    private final Pole mPole;
    /**
     * Typed as the shared PlatformDataObject rather than a dedicated enum, so its possible values
     * come from that type, not from this class.
     */
    private final PlatformDataObject mReachabilityType;

    public Pole getPole() {
        return mPole;
    }

    public PlatformDataObject getReachabilityType() {
        return mReachabilityType;
    }

    private SignpostInfo(Builder builder) {
        mPole = builder.mPole;
        mReachabilityType = builder.mReachabilityType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Pole mPole;
        private PlatformDataObject mReachabilityType;

        public Builder() {
        }

        public Builder(SignpostInfo value) {
            mPole = value.mPole;
            mReachabilityType = value.mReachabilityType;
        }

        @JsonProperty("pole")
        public Builder pole(Pole value) {
            mPole = value;
            return this;
        }

        @JsonProperty("reachabilityType")
        public Builder reachabilityType(PlatformDataObject value) {
            mReachabilityType = value;
            return this;
        }

        public SignpostInfo build() {
            return new SignpostInfo(this);
        }
    }
}
