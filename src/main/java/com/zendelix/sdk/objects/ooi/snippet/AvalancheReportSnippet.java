/*
 * Ooi snippet for avalanche reports that adds one Report on top of the Ooi fields. The generic
 * AvalancheReportBaseBuilder holds the report and returns self() from its setter, so chained calls
 * keep the concrete builder type; the final Builder supplies self() and build(). An empty builder
 * starts with the type AVALANCHE_REPORT, and a copy builder takes the report from the given
 * snippet. apply() hands this snippet to the action's handle overload for this class.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Report;

/**
 * Snippet model object for avalanche reports.
 */
@JsonDeserialize(builder = AvalancheReportSnippet.Builder.class)
public class AvalancheReportSnippet extends Ooi {

    private final Report mReport;

    public Report getReport() {
        return mReport;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    protected AvalancheReportSnippet(AvalancheReportBaseBuilder<?, ? extends AvalancheReportSnippet> builder) {
        super(builder);
        // Assigned by reference from the builder, so the snippet and builder point at the same
        // Report.
        mReport = builder.mReport;
    }

    public static AvalancheReportBaseBuilder<?, ? extends AvalancheReportSnippet> builder() {
        return new Builder();
    }

    @Override
    public AvalancheReportBaseBuilder<?, ? extends AvalancheReportSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends AvalancheReportBaseBuilder<Builder, AvalancheReportSnippet> {

        public Builder() {
        }

        public Builder(AvalancheReportSnippet snippet) {
            super(snippet);
        }

        @Override
        public AvalancheReportSnippet build() {
            return new AvalancheReportSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class AvalancheReportBaseBuilder<T extends AvalancheReportBaseBuilder<T, V>, V extends AvalancheReportSnippet> extends OoiBaseBuilder<T, V> {

        private Report mReport;

        protected AvalancheReportBaseBuilder() {
            type(OoiType.AVALANCHE_REPORT);
        }

        protected AvalancheReportBaseBuilder(AvalancheReportSnippet snippet) {
            super(snippet);
            mReport = snippet.mReport;
        }

        @JsonProperty("report")
        public T report(Report value) {
            mReport = value;
            // Returns self() rather than this, so a subclass builder keeps its own type through
            // the chain.
            return self();
        }
    }
}
