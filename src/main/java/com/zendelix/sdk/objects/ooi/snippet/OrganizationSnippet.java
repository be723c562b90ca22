/*
 * Models an organisation snippet: the shared ooi fields plus teaser text and a label set. Jackson
 * builds it through Builder, whose base-builder constructor presets the ORGANIZATION type before
 * any JSON property is applied. apply hands the snippet to the matching handle overload of an
 * OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Snippet model object for organisations.
 */
@JsonDeserialize(builder = OrganizationSnippet.Builder.class)
public class OrganizationSnippet extends Ooi {

    private final String mTeaserText;
    private final Set<Label> mLabels;

    public String getTeaserText() {
        return mTeaserText;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * When no labels were set, no label matches, so this returns false instead of throwing on the
     * null set.
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Ooi reads the shared fields first. The teaser text is then taken as is and the labels
     * through CollectionUtils.safeCopy.
     */
    protected OrganizationSnippet(OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Returns the concrete Builder under its wildcard base type. Chained setters still return a
     * builder, and build() still yields an OrganizationSnippet.
     */
    public static OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder() {
        return new Builder();
    }

    @Override
    public OrganizationBaseBuilder<?, ? extends OrganizationSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends OrganizationBaseBuilder<Builder, OrganizationSnippet> {

        public Builder() {
        }

        public Builder(OrganizationSnippet snippet) {
            super(snippet);
        }

        @Override
        public OrganizationSnippet build() {
            return new OrganizationSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class OrganizationBaseBuilder<T extends OrganizationBaseBuilder<T, V>, V extends OrganizationSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Set<Label> mLabels;

        /**
         * Because the type is preset here, both builder() and Jackson start with ORGANIZATION. An
         * explicit type(...) call or a JSON "type" value afterwards replaces it.
         */
        protected OrganizationBaseBuilder() {
            type(OoiType.ORGANIZATION);
        }

        /**
         * Takes the type with the other shared fields from the snippet, rather than presetting it.
         */
        protected OrganizationBaseBuilder(OrganizationSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        /**
         * Stores the reference given, which may be null. The snippet constructor later runs it
         * through safeCopy.
         */
        @JsonProperty("labels")
        public T labels(Set<Label> value) {
            mLabels = value;
            return self();
        }
    }
}
