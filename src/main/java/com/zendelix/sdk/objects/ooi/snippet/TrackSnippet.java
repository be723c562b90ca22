/*
 * Models a track snippet: the shared ooi fields plus teaser text and metrics. TrackBaseBuilder
 * presets the TRACK type and collects both extra fields. The final Builder builds the snippet for
 * callers and Jackson alike, and newBuilder() seeds a builder from an existing track for a
 * modified copy.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Metrics;

/**
 * Snippet model object for tracks (recorded or imported).
 */
@JsonDeserialize(builder = TrackSnippet.Builder.class)
public class TrackSnippet extends Ooi {

    private final String mTeaserText;
    /**
     * Null when the builder or the JSON gave no metrics; otherwise it keeps the reference passed
     * to the builder.
     */
    private final Metrics mMetrics;

    public String getTeaserText() {
        return mTeaserText;
    }

    public Metrics getMetrics() {
        return mMetrics;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Routes to the TrackSnippet overload of the action's handle method.
        action.handle(this);
    }

    /**
     * Accepts any TrackBaseBuilder that produces a TrackSnippet, so a subclass builder can reuse
     * this constructor.
     */
    protected TrackSnippet(TrackBaseBuilder<?, ? extends TrackSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mMetrics = builder.mMetrics;
    }

    public static TrackBaseBuilder<?, ? extends TrackSnippet> builder() {
        return new Builder();
    }

    @Override
    public TrackBaseBuilder<?, ? extends TrackSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends TrackBaseBuilder<Builder, TrackSnippet> {

        public Builder() {
        }

        public Builder(TrackSnippet snippet) {
            super(snippet);
        }

        @Override
        public TrackSnippet build() {
            return new TrackSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class TrackBaseBuilder<T extends TrackBaseBuilder<T, V>, V extends TrackSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Metrics mMetrics;

        protected TrackBaseBuilder() {
            // Default type for new builders; an explicit type(...) or a JSON "type" value
            // overrides it.
            type(OoiType.TRACK);
        }

        protected TrackBaseBuilder(TrackSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mMetrics = snippet.mMetrics;
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        /**
         * Stores the reference, replacing earlier metrics; null clears them.
         */
        @JsonProperty("metrics")
        public T metrics(Metrics value) {
            mMetrics = value;
            return self();
        }
    }
}
