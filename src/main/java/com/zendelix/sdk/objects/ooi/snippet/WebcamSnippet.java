/*
 * Immutable webcam snippet adding teaser text, tags, labels and an opening state to the shared Ooi
 * data. Like the other snippets, a self-typed WebcamBaseBuilder collects values, from code or from
 * Jackson via its @JsonProperty setters, and the protected constructor copies them in; newBuilder
 * seeds a builder from an existing snippet for modified copies. The builder's no-argument
 * constructor presets the type to WEBCAM.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Deserialisation goes through Builder: Jackson calls its annotated setters and then build.
 */
@JsonDeserialize(builder = WebcamSnippet.Builder.class)
public class WebcamSnippet extends Ooi {

    /**
     * Tag and label lists are passed through CollectionUtils.safeCopy both when building and when
     * seeding a builder.
     */
    private final List<Tag> mProperties;
    private final String mTeaserText;
    private final OpenState mOpenState;
    private final OpenTimes mOpenTimes;
    private final List<Label> mLabels;

    public List<Tag> getProperties() {
        return mProperties;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    public List<Label> getLabels() {
        return mLabels;
    }

    /**
     * Double dispatch to the WebcamSnippet overload of the action's handle.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Builds the snippet from the builder's state after the shared Ooi fields are set by super.
     */
    protected WebcamSnippet(WebcamBaseBuilder<?, ? extends WebcamSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        // A null open state becomes OpenState.UNKNOWN, so getOpenState never returns null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mOpenTimes = builder.mOpenTimes;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Returns a new builder with type already WEBCAM.
     */
    public static WebcamBaseBuilder<?, ? extends WebcamSnippet> builder() {
        return new Builder();
    }

    @Override
    public WebcamBaseBuilder<?, ? extends WebcamSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Concrete builder; self returns this so chained inherited setters keep the Builder type.
     */
    public static final class Builder extends WebcamBaseBuilder<Builder, WebcamSnippet> {

        public Builder() {
        }

        public Builder(WebcamSnippet snippet) {
            super(snippet);
        }

        @Override
        public WebcamSnippet build() {
            return new WebcamSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder returned by setters and V the snippet built, so subclasses of
     * WebcamSnippet can reuse this builder.
     */
    public abstract static class WebcamBaseBuilder<T extends WebcamBaseBuilder<T, V>, V extends WebcamSnippet> extends OoiBaseBuilder<T, V> {

        private List<Tag> mProperties;
        private String mTeaserText;
        private OpenState mOpenState;
        private OpenTimes mOpenTimes;
        private List<Label> mLabels;

        protected WebcamBaseBuilder() {
            type(OoiType.WEBCAM);
        }

        /**
         * Copies every field from an existing snippet, including its already non-null open state,
         * so build returns an equal copy unless setters change it.
         */
        protected WebcamBaseBuilder(WebcamSnippet snippet) {
            super(snippet);
            mProperties = CollectionUtils.safeCopy(snippet.mProperties);
            mTeaserText = snippet.mTeaserText;
            mOpenState = snippet.mOpenState;
            mOpenTimes = snippet.mOpenTimes;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
        }

        /**
         * Annotated names are the JSON keys Jackson maps to these setters.
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            mProperties = properties;
            return self();
        }

        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;
            return self();
        }

        /**
         * Replaces the whole label list; the list is copied when build runs.
         */
        @JsonProperty("labels")
        public T labels(List<Label> labels) {
            mLabels = labels;
            return self();
        }
    }
}
