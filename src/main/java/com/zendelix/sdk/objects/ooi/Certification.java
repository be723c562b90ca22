package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The period (epoch millis) an accessibility certification is valid.
 */
@JsonDeserialize(builder = Certification.Builder.class)
public class Certification {

    private final long mFrom;
    private final long mTo;

    public long getFrom() {
        return mFrom;
    }

    public long getTo() {
        return mTo;
    }

    private Certification(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private long mFrom;
        private long mTo;

        public Builder() {
        }

        public Builder(Certification value) {
            mFrom = value.mFrom;
            mTo = value.mTo;
        }

        @JsonProperty("from")
        public Builder from(long value) {
            mFrom = value;
            return this;
        }

        @JsonProperty("to")
        public Builder to(long value) {
            mTo = value;
            return this;
        }

        public Certification build() {
            return new Certification(this);
        }
    }
}
