/*
 * Ooi snippet for accessibility reports that adds no fields of its own; everything it holds comes
 * from Ooi through OoiBaseBuilder. The abstract AccessibilityReportBaseBuilder sets the type to
 * ACCESSIBILITY_REPORT when a builder starts empty. The final Builder only closes the generic
 * types and creates the snippet. apply() passes this object to the action, so the handle overload
 * for this class is chosen.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for accessibility reports.
 */
@JsonDeserialize(builder = AccessibilityReportSnippet.Builder.class)
public class AccessibilityReportSnippet extends Ooi {

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    protected AccessibilityReportSnippet(AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder) {
        super(builder);
    }

    public static AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder() {
        return new Builder();
    }

    @Override
    public AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReportSnippet> {

        public Builder() {
        }

        public Builder(AccessibilityReportSnippet snippet) {
            super(snippet);
        }

        @Override
        public AccessibilityReportSnippet build() {
            return new AccessibilityReportSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class AccessibilityReportBaseBuilder<T extends AccessibilityReportBaseBuilder<T, V>, V extends AccessibilityReportSnippet> extends OoiBaseBuilder<T, V> {

        protected AccessibilityReportBaseBuilder() {
            type(OoiType.ACCESSIBILITY_REPORT);
        }

        /**
         * Unlike the empty constructor, this one does not call type(); it only hands the snippet
         * to super.
         */
        protected AccessibilityReportBaseBuilder(AccessibilityReportSnippet snippet) {
            super(snippet);
        }
    }
}
