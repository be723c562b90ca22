/*
 * Immutable point-of-interest snippet that adds teaser text, tags, labels, opening state and
 * times, and a notification distance to the shared Ooi data. Values are gathered in a
 * PoiBaseBuilder, which Jackson also fills when deserialising, and copied into the snippet by its
 * protected constructor; newBuilder goes the other way, seeding a builder from an existing snippet
 * so a changed copy can be built. The self-typed builder lets subclasses reuse these setters while
 * keeping their own return type in chained calls.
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
 * Jackson never uses a constructor here; it calls the annotated setters on Builder and then build.
 */
@JsonDeserialize(builder = PoiSnippet.Builder.class)
public class PoiSnippet extends Ooi {

    private final List<Tag> mProperties;
    private final String mTeaserText;
    private final OpenState mOpenState;
    private final OpenTimes mOpenTimes;
    private final List<Label> mLabels;
    /**
     * Primitive, so a payload without "notificationDistance" leaves it at 0.0 rather than null.
     */
    private final double mNotificationDistance;

    public List<Tag> getProperties() {
        return mProperties;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    public List<Label> getLabels() {
        return mLabels;
    }

    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    /**
     * Double dispatch: picks the handle overload for PoiSnippet on the action.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * A missing open state is replaced by OpenState.UNKNOWN, so getOpenState never returns null;
     * both lists go through CollectionUtils.safeCopy rather than being stored as the builder holds
     * them.
     */
    protected PoiSnippet(PoiBaseBuilder<?, ? extends PoiSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mOpenTimes = builder.mOpenTimes;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mNotificationDistance = builder.mNotificationDistance;
    }

    /**
     * Returns a fresh builder whose type is already set to POI.
     */
    public static PoiBaseBuilder<?, ? extends PoiSnippet> builder() {
        return new Builder();
    }

    @Override
    public PoiBaseBuilder<?, ? extends PoiSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Concrete leaf of the builder hierarchy; self returns this so setters inherited from the
     * generic bases return Builder.
     */
    public static final class Builder extends PoiBaseBuilder<Builder, PoiSnippet> {

        public Builder() {
        }

        public Builder(PoiSnippet snippet) {
            super(snippet);
        }

        @Override
        public PoiSnippet build() {
            return new PoiSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type returned by every setter, and V is the snippet type build
     * produces, letting subclasses of PoiSnippet extend this builder.
     */
    public abstract static class PoiBaseBuilder<T extends PoiBaseBuilder<T, V>, V extends PoiSnippet> extends OoiBaseBuilder<T, V> {

        private List<Tag> mProperties;
        private String mTeaserText;
        private OpenState mOpenState;
        private OpenTimes mOpenTimes;
        private List<Label> mLabels;
        private double mNotificationDistance;

        /**
         * The type is fixed here so a builder made in code reports POI without the caller setting
         * it.
         */
        protected PoiBaseBuilder() {
            type(OoiType.POI);
        }

        /**
         * The open state copied here is the snippet's, which is already non-null after
         * construction.
         */
        protected PoiBaseBuilder(PoiSnippet snippet) {
            super(snippet);
            mProperties = CollectionUtils.safeCopy(snippet.mProperties);
            mTeaserText = snippet.mTeaserText;
            mOpenState = snippet.mOpenState;
            mOpenTimes = snippet.mOpenTimes;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
            mNotificationDistance = snippet.mNotificationDistance;
        }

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

        @JsonProperty("openTimes")
        public T openTimes(OpenTimes openTimes) {
            mOpenTimes = openTimes;
            return self();
        }

        @JsonProperty("labels")
        public T labels(List<Label> labels) {
            mLabels = labels;
            return self();
        }

        @JsonProperty("notificationDistance")
        public T notificationDistance(double notificationDistance) {
            mNotificationDistance = notificationDistance;
            return self();
        }
    }
}
