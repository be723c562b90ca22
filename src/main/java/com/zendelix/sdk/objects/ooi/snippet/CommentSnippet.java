/*
 * Ooi snippet for comments holding a teaser text, the related ooi it refers to, a set of labels
 * and an optional numeric assessment. CommentBaseBuilder collects these through setters returning
 * self(), and an empty builder starts with the type COMMENT. Labels pass through
 * CollectionUtils.safeCopy on build and when a builder is seeded. addLabel() and removeLabel()
 * replace the builder's set with a fresh LinkedHashSet before changing it, so neither modifies the
 * set they started from in place.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Snippet model object for comments, questions and reviews; "for" is the ooi commented on.
 */
@JsonDeserialize(builder = CommentSnippet.Builder.class)
public class CommentSnippet extends Ooi {

    private final String mTeaserText;
    private final RelatedOoi mFor;
    private final Set<Label> mLabels;
    /**
     * Boxed so that a comment without an assessment keeps null instead of 0.0.
     */
    private final Double mAssessment;

    public String getTeaserText() {
        return mTeaserText;
    }

    public RelatedOoi getFor() {
        return mFor;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public Double getAssessment() {
        return mAssessment;
    }

    public boolean hasLabel(Label label) {
        // Guards against an unset label set, returning false instead of throwing.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    protected CommentSnippet(CommentBaseBuilder<?, ? extends CommentSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mFor = builder.mFor;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mAssessment = builder.mAssessment;
    }

    public static CommentBaseBuilder<?, ? extends CommentSnippet> builder() {
        return new Builder();
    }

    @Override
    public CommentBaseBuilder<?, ? extends CommentSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends CommentBaseBuilder<Builder, CommentSnippet> {

        public Builder() {
        }

        public Builder(CommentSnippet snippet) {
            super(snippet);
        }

        @Override
        public CommentSnippet build() {
            return new CommentSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class CommentBaseBuilder<T extends CommentBaseBuilder<T, V>, V extends CommentSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private RelatedOoi mFor;
        private Set<Label> mLabels;
        private Double mAssessment;

        protected CommentBaseBuilder() {
            type(OoiType.COMMENT);
        }

        protected CommentBaseBuilder(CommentSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mFor = snippet.mFor;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
            mAssessment = snippet.mAssessment;
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        /**
         * The method cannot be named for, since that is a Java keyword; the annotation still binds
         * it to the JSON key "for".
         */
        @JsonProperty("for")
        public T forOoi(RelatedOoi value) {
            mFor = value;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> value) {
            mLabels = value;
            return self();
        }

        @JsonProperty("assessment")
        public T assessment(Double value) {
            mAssessment = value;
            return self();
        }

        /**
         * Adds the label unless it is already set.
         */
        public T addLabel(Label label) {
            // Copying into a new LinkedHashSet keeps insertion order and leaves any set passed to
            // labels() untouched. Adding a label already present changes nothing: from {A},
            // addLabel(B) gives {A, B}, and a later addLabel(A) still gives {A, B}.
            mLabels = mLabels != null ? new LinkedHashSet<>(mLabels) : new LinkedHashSet<>();
            mLabels.add(label);
            return self();
        }

        public T removeLabel(Label label) {
            // With no set there is nothing to remove, so a null set stays null. Otherwise the set
            // is copied first, as in addLabel, and removing the last label leaves an empty set
            // rather than null.
            if (mLabels != null) {
                mLabels = new LinkedHashSet<>(mLabels);
                mLabels.remove(label);
            }
            return self();
        }
    }
}
