/*
 * Immutable wrapper around one Metrics value, read from the "metrics" JSON key through the nested
 * Builder and seeded back into a Builder by newBuilder(). The field is null unless the key or
 * metrics() was given.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Values the app computed for a tour it edited.
 */
@JsonDeserialize(builder = TourClientEdit.Builder.class)
public class TourClientEdit {

    private final Metrics mMetrics;

    public Metrics getMetrics() {
        return mMetrics;
    }

    private TourClientEdit(Builder builder) {
        // Copies the reference only, so the built object and the builder hold one and the same
        // Metrics instance.
        mMetrics = builder.mMetrics;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Metrics mMetrics;

        public Builder() {
        }

        public Builder(TourClientEdit value) {
            mMetrics = value.mMetrics;
        }

        @JsonProperty("metrics")
        public Builder metrics(Metrics value) {
            mMetrics = value;
            return this;
        }

        public TourClientEdit build() {
            return new TourClientEdit(this);
        }
    }
}
