/*
 * Holds an immutable knowledge-page snippet with a teaser title and text, a set of labels and a
 * flag for whether the page provides a link. Builder's @JsonProperty setters fill pending values
 * from JSON or code, and build() copies them into final fields after Ooi's shared fields. The
 * labels pass through CollectionUtils.safeCopy. The base builder's no-arg constructor stamps the
 * type KNOWLEDGE_PAGE. newBuilder() seeds a builder from an existing page, and apply routes the
 * snippet to the action's knowledge-page handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Snippet model object for knowledge pages.
 */
@JsonDeserialize(builder = KnowledgePageSnippet.Builder.class)
public class KnowledgePageSnippet extends Ooi {

    private final String mTeaserTitle;
    private final String mTeaserText;
    private final Set<Label> mLabels;
    /**
     * This is a primitive, so it is false whenever the builder's setter is never called, including
     * JSON that has no providesPageLink key.
     */
    private final boolean mProvidesPageLink;

    public String getTeaserTitle() {
        return mTeaserTitle;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * The annotation is needed because the method name lacks a get or is prefix, which Jackson
     * would otherwise not treat as a property accessor.
     */
    @JsonProperty("providesPageLink")
    public boolean providesPageLink() {
        return mProvidesPageLink;
    }

    /**
     * This is null-safe: with no label set, every label check returns false instead of throwing.
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type KnowledgePageSnippet of this picks the matching handle overload.
        action.handle(this);
    }

    protected KnowledgePageSnippet(KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder) {
        super(builder);
        mTeaserTitle = builder.mTeaserTitle;
        mTeaserText = builder.mTeaserText;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mProvidesPageLink = builder.mProvidesPageLink;
    }

    public static KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder() {
        return new Builder();
    }

    @Override
    public KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends KnowledgePageBaseBuilder<Builder, KnowledgePageSnippet> {

        public Builder() {
        }

        public Builder(KnowledgePageSnippet snippet) {
            super(snippet);
        }

        @Override
        public KnowledgePageSnippet build() {
            return new KnowledgePageSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type that each setter returns through self(), so chained calls
     * keep subclass setters. V is the snippet type built.
     */
    public abstract static class KnowledgePageBaseBuilder<T extends KnowledgePageBaseBuilder<T, V>, V extends KnowledgePageSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserTitle;
        private String mTeaserText;
        private Set<Label> mLabels;
        private boolean mProvidesPageLink;

        protected KnowledgePageBaseBuilder() {
            type(OoiType.KNOWLEDGE_PAGE);
        }

        /**
         * Copies every field after super(snippet), including the primitive flag, and passes the
         * labels through CollectionUtils.safeCopy. No type() call is made.
         */
        protected KnowledgePageBaseBuilder(KnowledgePageSnippet snippet) {
            super(snippet);
            mTeaserTitle = snippet.mTeaserTitle;
            mTeaserText = snippet.mTeaserText;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
            mProvidesPageLink = snippet.mProvidesPageLink;
        }

        @JsonProperty("teaserTitle")
        public T teaserTitle(String value) {
            mTeaserTitle = value;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> value) {
            // Keeps the caller's set reference. It is passed through CollectionUtils.safeCopy only
            // when build() runs the snippet constructor.
            mLabels = value;
            return self();
        }

        @JsonProperty("providesPageLink")
        public T providesPageLink(boolean value) {
            mProvidesPageLink = value;
            return self();
        }
    }
}
