/*
 * Immutable holder of four optional integer distances named track, flat, upHill and downHill, read
 * from the JSON keys of the same names through its Builder. Each getter is marked so that Jackson
 * leaves the property out of its output when the value is null. A Distance with only track set
 * therefore serializes to an object holding the single field track.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Distance.Builder.class)
public class Distance {

    /**
     * Boxed Integer rather than int, so an absent value stays null instead of becoming 0 and can
     * be told apart from a real zero.
     */
    @Nullable
    private final Integer mTrack;

    @Nullable
    private final Integer mFlat;

    @Nullable
    private final Integer mUpHill;

    @Nullable
    private final Integer mDownHill;

    /**
     * NON_NULL drops the property from serialized JSON only when it is null, so a value of 0 is
     * still written.
     */
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrack() {
        return mTrack;
    }

    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getFlat() {
        return mFlat;
    }

    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getUpHill() {
        return mUpHill;
    }

    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getDownHill() {
        return mDownHill;
    }

    /**
     * No value is checked or defaulted here, and nulls pass straight through, unlike the ranking
     * in Meta.
     */
    private Distance(@NonNull Builder builder) {
        mTrack = builder.mTrack;
        mFlat = builder.mFlat;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder pattern to create {@link Distance}.
     */
    public static final class Builder {

        private Integer mTrack;

        private Integer mFlat;

        private Integer mUpHill;

        private Integer mDownHill;

        public Builder() {
            // Default constructor
        }

        /**
         * Copies all four values, so newBuilder().flat(null).build() clears flat while keeping the
         * other three.
         */
        public Builder(@NonNull Distance value) {
            mTrack = value.mTrack;
            mFlat = value.mFlat;
            mUpHill = value.mUpHill;
            mDownHill = value.mDownHill;
        }

        @JsonProperty("track")
        public Builder track(@Nullable Integer value) {
            mTrack = value;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(@Nullable Integer value) {
            mFlat = value;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(@Nullable Integer value) {
            mUpHill = value;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(@Nullable Integer value) {
            mDownHill = value;
            return this;
        }

        @NonNull
        public Distance build() {
            return new Distance(this);
        }
    }
}
