/*
 * Immutable per-object reach counts keyed by aspect name, read from JSON through its Builder. The
 * Builder extends IdObject.BaseBuilder, so the id fields handled there are set on the same builder
 * and passed on through super(builder).
 */
package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How often a content object was seen, per aspect.
 */
@JsonDeserialize(builder = ContentReachReport.Builder.class)
public class ContentReachReport extends IdObject {

    private final String mTitle;
    private final Map<String, Long> mAspects;

    private ContentReachReport(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        // Copying into a LinkedHashMap keeps the iteration order of the builder's map and detaches
        // the report from later changes to that map. A null map becomes an empty one, so
        // getAspects() never returns null.
        mAspects = builder.mAspects != null ? Collections.unmodifiableMap(new LinkedHashMap<>(builder.mAspects)) : Collections.emptyMap();
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    /**
     * How often each aspect (teaser, page ...) was counted.
     */
    @JsonProperty("aspects")
    public Map<String, Long> getAspects() {
        return mAspects;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, ContentReachReport> {

        private String mTitle;
        private Map<String, Long> mAspects;

        public Builder() {
        }

        public Builder(ContentReachReport value) {
            super(value);
            mTitle = value.mTitle;
            // Takes the report's unmodifiable map as is. build() copies it again, and aspects(...)
            // replaces the reference rather than altering the map.
            mAspects = value.mAspects;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("aspects")
        public Builder aspects(Map<String, Long> value) {
            mAspects = value;
            return this;
        }

        /**
         * Returns this, so setters inherited from IdObject.BaseBuilder hand back this concrete
         * Builder for chaining.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public ContentReachReport build() {
            return new ContentReachReport(this);
        }
    }
}
