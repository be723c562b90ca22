/*
 * Represents a content-object suggestion that carries an id, a subtitle, a point and an optional
 * bounding box beside the shared Suggestion fields. Unlike the coordinate, location and search
 * builders, its Builder presets no type, so the JSON or the caller must set it. apply passes the
 * object to a caller-supplied action typed as OoiSuggestion.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A content object (tour, poi, region ...) matching the typed text; its type says which kind.
 */
@JsonDeserialize(builder = OoiSuggestion.Builder.class)
public class OoiSuggestion extends Suggestion {

    private final String mId;
    private final String mSubtitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private OoiSuggestion(Builder builder) {
        super(builder);
        // The base constructor reads the shared fields first.
        mId = builder.mId;
        mSubtitle = builder.mSubtitle;
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @Override
    @JsonProperty("subtitle")
    public String getSubtitle() {
        return mSubtitle;
    }

    @JsonProperty("point")
    public ApiLocation getPoint() {
        return mPoint;
    }

    @JsonProperty("bbox")
    public BoundingBox getBbox() {
        return mBbox;
    }

    @Override
    public boolean isValid() {
        // Validity needs the base checks and an id; unlike coordinate and location suggestions,
        // the point may be null here, so readers of getPoint must check it.
        return super.isValid() && mId != null;
    }

    @Override
    public void apply(ISuggestionAction suggestionAction) {
        // Double dispatch: callers holding a plain Suggestion reach the action's handling for
        // content objects through this call.
        suggestionAction.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends SuggestionBaseBuilder<Builder, OoiSuggestion> {

        private String mId;
        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Sets no type, because one class covers several content kinds and the type is what tells
         * them apart.
         */
        public Builder() {
        }

        public Builder(OoiSuggestion value) {
            // Copies the base fields first, then the id and the rest, so a builder from newBuilder
            // keeps the content object's id.
            super(value);
            mId = value.mId;
            mSubtitle = value.mSubtitle;
            mPoint = value.mPoint;
            mBbox = value.mBbox;
        }

        @JsonProperty("id")
        public Builder id(String value) {
            mId = value;
            return this;
        }

        @JsonProperty("subtitle")
        public Builder subtitle(String value) {
            mSubtitle = value;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox value) {
            mBbox = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public OoiSuggestion build() {
            return new OoiSuggestion(this);
        }
    }
}
