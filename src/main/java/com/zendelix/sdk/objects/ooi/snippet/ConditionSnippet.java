/*
 * Holds an immutable condition-report snippet: teaser text, inspection day, a validity range kept
 * as raw strings, and the related objects as id references. Jackson deserializes it through
 * Builder, whose @JsonProperty setters fill ConditionBaseBuilder fields that the protected
 * constructor then copies into final fields. newBuilder() goes the other way and seeds a builder
 * from an existing snippet so that a changed copy can be built. The no-arg base builder
 * constructor stamps the type CONDITION before any setter runs. apply hands the snippet to an
 * OoiSnippetAction for type-specific handling.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Snippet model object for conditions (current state reports), about the oois listed.
 */
@JsonDeserialize(builder = ConditionSnippet.Builder.class)
public class ConditionSnippet extends Ooi {

    private final String mTeaserText;
    /**
     * The dates are kept as the strings given to the builder and nothing here parses or compares
     * them, so a validFrom later than validUntil is not rejected.
     */
    private final String mDayOfInspection;
    private final String mValidFrom;
    private final String mValidUntil;
    private final List<IdObject> mOois;

    public String getTeaserText() {
        return mTeaserText;
    }

    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    public String getValidFrom() {
        return mValidFrom;
    }

    public String getValidUntil() {
        return mValidUntil;
    }

    public List<IdObject> getOois() {
        return mOois;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Here this has the static type ConditionSnippet, so Java picks the handle overload for
        // conditions and the action needs no instanceof checks.
        action.handle(this);
    }

    /**
     * It is protected and takes the wildcard base builder so that subclass builders can reuse it.
     * super(builder) must run first and fills the shared Ooi fields before the condition fields
     * are copied.
     */
    protected ConditionSnippet(ConditionBaseBuilder<?, ? extends ConditionSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mDayOfInspection = builder.mDayOfInspection;
        mValidFrom = builder.mValidFrom;
        mValidUntil = builder.mValidUntil;
        mOois = CollectionUtils.safeCopy(builder.mOois);
    }

    public static ConditionBaseBuilder<?, ? extends ConditionSnippet> builder() {
        return new Builder();
    }

    @Override
    public ConditionBaseBuilder<?, ? extends ConditionSnippet> newBuilder() {
        // Returns a builder preloaded with this snippet's values. Changes made through it never
        // touch this snippet, because its fields are final.
        return new Builder(this);
    }

    /**
     * Jackson instantiates this concrete builder. It closes the self-type loop by binding T to
     * Builder itself.
     */
    public static final class Builder extends ConditionBaseBuilder<Builder, ConditionSnippet> {

        public Builder() {
        }

        public Builder(ConditionSnippet snippet) {
            super(snippet);
        }

        @Override
        public ConditionSnippet build() {
            return new ConditionSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type, so each setter returns T through self() and chained calls
     * keep subclass setters visible. V is the snippet type that build() produces.
     */
    public abstract static class ConditionBaseBuilder<T extends ConditionBaseBuilder<T, V>, V extends ConditionSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mDayOfInspection;
        private String mValidFrom;
        private String mValidUntil;
        private List<IdObject> mOois;

        protected ConditionBaseBuilder() {
            // Sets the type before any setter runs, so a builder made this way carries CONDITION
            // unless a later call to type() changes it.
            type(OoiType.CONDITION);
        }

        /**
         * Unlike the no-arg constructor, this one does not call type(). The remaining values come
         * from super(snippet) and from the snippet's own fields.
         */
        protected ConditionBaseBuilder(ConditionSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mDayOfInspection = snippet.mDayOfInspection;
            mValidFrom = snippet.mValidFrom;
            mValidUntil = snippet.mValidUntil;
            mOois = CollectionUtils.safeCopy(snippet.mOois);
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        @JsonProperty("dayOfInspection")
        public T dayOfInspection(String value) {
            mDayOfInspection = value;
            return self();
        }

        @JsonProperty("validFrom")
        public T validFrom(String value) {
            mValidFrom = value;
            return self();
        }

        @JsonProperty("validUntil")
        public T validUntil(String value) {
            mValidUntil = value;
            return self();
        }

        @JsonProperty("oois")
        public T oois(List<IdObject> value) {
            // Keeps the caller's reference. The list is only passed through
            // CollectionUtils.safeCopy when build() runs the snippet constructor.
            mOois = value;
            return self();
        }
    }
}
