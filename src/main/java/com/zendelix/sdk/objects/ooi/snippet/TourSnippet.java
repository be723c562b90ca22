/*
 * Models a tour snippet: the shared ooi fields plus teaser text, labels, metrics, rating info and
 * open state. TourBaseBuilder collects these values with the TOUR type preset. The final Builder
 * builds the immutable TourSnippet, which Jackson also creates from JSON. Labels can be set
 * wholesale, or edited one at a time with addLabel and removeLabel. Those two work on fresh
 * LinkedHashSet copies, so a set handed in earlier or taken from a snippet is never changed in
 * place.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Snippet model object for tours.
 */
@JsonDeserialize(builder = TourSnippet.Builder.class)
public class TourSnippet extends Ooi {

    private final String mTeaserText;
    private final Set<Label> mLabels;
    private final Metrics mMetrics;
    private final RatingInfo mRatingInfo;
    private final OpenState mOpenState;

    public String getTeaserText() {
        return mTeaserText;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public Metrics getMetrics() {
        return mMetrics;
    }

    public RatingInfo getRatingInfo() {
        return mRatingInfo;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * Returns false when no labels were set, instead of failing on the null set.
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * The label set goes through CollectionUtils.safeCopy, while metrics, rating info and open
     * state are kept by reference.
     */
    protected TourSnippet(TourBaseBuilder<?, ? extends TourSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mMetrics = builder.mMetrics;
        mRatingInfo = builder.mRatingInfo;
        mOpenState = builder.mOpenState;
    }

    public static TourBaseBuilder<?, ? extends TourSnippet> builder() {
        return new Builder();
    }

    @Override
    public TourBaseBuilder<?, ? extends TourSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends TourBaseBuilder<Builder, TourSnippet> {

        public Builder() {
        }

        public Builder(TourSnippet snippet) {
            super(snippet);
        }

        @Override
        public TourSnippet build() {
            return new TourSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class TourBaseBuilder<T extends TourBaseBuilder<T, V>, V extends TourSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Set<Label> mLabels;
        private Metrics mMetrics;
        private RatingInfo mRatingInfo;
        private OpenState mOpenState;

        /**
         * Runs for builder() and for Jackson, so every new tour builder starts as TOUR until
         * type(...) says otherwise.
         */
        protected TourBaseBuilder() {
            type(OoiType.TOUR);
        }

        /**
         * Seeds the builder from an existing tour so newBuilder() can edit a copy. Labels pass
         * through safeCopy, as in the snippet constructor.
         */
        protected TourBaseBuilder(TourSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
            mMetrics = snippet.mMetrics;
            mRatingInfo = snippet.mRatingInfo;
            mOpenState = snippet.mOpenState;
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> value) {
            // Keeps the reference given. A later addLabel or removeLabel replaces it with a copy
            // instead of changing the caller's set.
            mLabels = value;
            return self();
        }

        @JsonProperty("metrics")
        public T metrics(Metrics value) {
            mMetrics = value;
            return self();
        }

        @JsonProperty("ratingInfo")
        public T ratingInfo(RatingInfo value) {
            mRatingInfo = value;
            return self();
        }

        @JsonProperty("openState")
        public T openState(OpenState value) {
            mOpenState = value;
            return self();
        }

        /**
         * Adds the label unless it is already set.
         */
        public T addLabel(Label label) {
            // Copying first leaves the set that came from labels(...) or from a snippet untouched,
            // and a null set starts empty. LinkedHashSet keeps insertion order: with labels A and
            // B, addLabel(C) gives A, B, C.
            mLabels = mLabels != null ? new LinkedHashSet<>(mLabels) : new LinkedHashSet<>();
            // Adding a label that is already present leaves the set as it was.
            mLabels.add(label);
            return self();
        }

        public T removeLabel(Label label) {
            // With no labels set there is nothing to remove, and the set stays null rather than
            // becoming empty.
            if (mLabels != null) {
                // Follows the same copy-before-change rule as addLabel. Removing a label not in
                // the set leaves the copy equal to the old set.
                mLabels = new LinkedHashSet<>(mLabels);
                mLabels.remove(label);
            }
            return self();
        }
    }
}
