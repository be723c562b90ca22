/*
 * Represents a search suggestion made from a coordinate, adding a subtitle, a point and an
 * optional bounding box to the fields kept by the Suggestion base. Jackson builds it through the
 * Builder, which extends the shared suggestion builder and presets the suggestion type. apply
 * hands the object back to a caller-supplied action, typed as this subclass.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A coordinate read from the typed text.
 */
@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion extends Suggestion {

    private final String mSubtitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private CoordinateSuggestion(Builder builder) {
        // The base constructor reads the shared suggestion fields from the same builder before the
        // subclass fields are set.
        super(builder);
        mSubtitle = builder.mSubtitle;
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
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
        // The base checks must pass and the point must be set; a missing bbox does not make the
        // suggestion invalid.
        return super.isValid() && mPoint != null;
    }

    @Override
    public void apply(ISuggestionAction suggestionAction) {
        // Double dispatch: a caller holding a plain Suggestion calls apply, and this call hands
        // the action the object typed as CoordinateSuggestion.
        suggestionAction.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends SuggestionBaseBuilder<Builder, CoordinateSuggestion> {

        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        public Builder() {
            // Presets the kind, so builders from builder() and the one Jackson creates carry
            // COORDINATE even when the input names no type.
            type(Type.COORDINATE);
        }

        public Builder(CoordinateSuggestion value) {
            // The shared fields come from super(value), then the subclass fields are copied, so
            // newBuilder yields a full copy.
            super(value);
            mSubtitle = value.mSubtitle;
            mPoint = value.mPoint;
            mBbox = value.mBbox;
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
        public CoordinateSuggestion build() {
            return new CoordinateSuggestion(this);
        }
    }
}
