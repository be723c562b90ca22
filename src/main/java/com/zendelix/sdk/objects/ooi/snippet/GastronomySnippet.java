/*
 * Holds one gastronomy entry as an immutable snippet that is created only through its builder, and
 * Jackson deserializes it the same way by calling the annotated builder setters and then build().
 * The protected constructor reads the builder's fields, passes both lists through
 * CollectionUtils.safeCopy and replaces a null open state with UNKNOWN. newBuilder() loads an
 * existing snippet back into a builder so it can be changed and rebuilt. apply() hands the snippet
 * to an OoiSnippetAction, which lets callers branch on the concrete snippet type.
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
 * Snippet model object for gastronomies.
 */
@JsonDeserialize(builder = GastronomySnippet.Builder.class)
public class GastronomySnippet extends Ooi {

    private final String mTeaserText;
    private final List<Tag> mProperties;
    /**
     * Never null once constructed, because the constructor replaces a missing value with
     * OpenState.UNKNOWN.
     */
    private final OpenState mOpenState;
    private final OpenTimes mOpenTimes;
    private final List<Label> mLabels;
    private final double mNotificationDistance;

    /**
     * Return the list of properties.
     */
    public List<Tag> getProperties() {
        // Returns whatever CollectionUtils.safeCopy produced in the constructor, with no further
        // wrapping here.
        return mProperties;
    }

    /**
     * Return the teaser text.
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * <p>
     * Return the open state ({@link OpenState#UNKNOWN} if none was set).
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * Return the open times.
     */
    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    /**
     * Return the list of labels.
     */
    public List<Label> getLabels() {
        return mLabels;
    }

    /**
     * <p>
     * Return the notification distance.
     */
    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(OoiSnippetAction action) {
        // Because the static type of this is GastronomySnippet, overload resolution picks
        // handle(GastronomySnippet) and not handle(OoiSnippet).
        action.handle(this);
    }

    // ---

    protected GastronomySnippet(GastroBaseBuilder<?, ? extends GastronomySnippet> builder) {
        // The base builder's shared fields, such as the type set by GastroBaseBuilder, are taken
        // over before this class's own fields.
        super(builder);

        mTeaserText = builder.mTeaserText;
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        // A JSON object without openState, or a builder where openState(null) was called, gives
        // UNKNOWN here, so getOpenState() callers need no null check.
        mOpenState = (builder.mOpenState != null) ? builder.mOpenState : OpenState.UNKNOWN;
        mOpenTimes = builder.mOpenTimes;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        // This is a primitive double, so it is 0.0 when notificationDistance(...) was never
        // called.
        mNotificationDistance = builder.mNotificationDistance;
    }

    public static GastroBaseBuilder<?, ? extends GastronomySnippet> builder() {
        return new Builder();
    }

    @Override
    public GastroBaseBuilder<?, ? extends GastronomySnippet> newBuilder() {
        // The builder's open state is copied from the snippet, so an original that was unset
        // rebuilds as UNKNOWN and not as null.
        return new Builder(this);
    }

    /**
     * T is the concrete builder type, so each setter can return self() and calls can be chained
     * without casts, and V is the snippet type that build() produces.
     */
    public static abstract class GastroBaseBuilder<T extends GastroBaseBuilder<T, V>, V extends GastronomySnippet>
            extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private List<Tag> mProperties;
        private OpenState mOpenState;
        private OpenTimes mOpenTimes;
        private List<Label> mLabels;
        private double mNotificationDistance;

        protected GastroBaseBuilder() {
            // Every builder made with the no-argument constructor, whether by builder() or by
            // Jackson, starts with type GASTRONOMY.
            type(OoiType.GASTRONOMY);
        }

        protected GastroBaseBuilder(GastronomySnippet snippet) {
            super(snippet);

            // Goes through CollectionUtils.safeCopy so that the builder does not simply keep the
            // snippet's list reference.
            mProperties = CollectionUtils.safeCopy(snippet.mProperties);
            mTeaserText = snippet.mTeaserText;
            mOpenState = snippet.mOpenState;
            mOpenTimes = snippet.mOpenTimes;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
            mNotificationDistance = snippet.mNotificationDistance;
        }

        /**
         * Set the teaser text.
         *
         * @param value {@link GastronomySnippet#getTeaserText()}
         */
        @JsonProperty("teaserText")
        public T teaserText(String value) {
            this.mTeaserText = value;
            return self();
        }

        /**
         * Set the properties of this ooi.
         *
         * @param value {@link GastronomySnippet#getProperties()}
         */
        @JsonProperty("properties")
        public T properties(List<Tag> value) {
            // The list is stored as given, and safeCopy is applied to it only when build() runs
            // the snippet constructor.
            this.mProperties = value;
            return self();
        }

        /**
         * Set the open state.
         *
         * @param value {@link GastronomySnippet#getOpenState()}
         */
        @JsonProperty("openState")
        public T openState(OpenState value) {
            // Null is accepted here and becomes UNKNOWN at build time.
            this.mOpenState = value;
            return self();
        }

        /**
         * Set the open times.
         *
         * @param value {@link GastronomySnippet#getOpenTimes()}
         */
        @JsonProperty("openTimes")
        public T openTimes(OpenTimes value) {
            this.mOpenTimes = value;
            return self();
        }

        /**
         * Set the labels of this ooi.
         *
         * @param value {@link GastronomySnippet#getLabels()}
         */
        @JsonProperty("labels")
        public T labels(List<Label> value) {
            this.mLabels = value;
            return self();
        }

        /**
         * Set the notification distance.
         *
         * @param value {@link GastronomySnippet#getNotificationDistance()}
         */
        @JsonProperty("notificationDistance")
        public T notificationDistance(double value) {
            this.mNotificationDistance = value;
            return self();
        }
    }

    // ---

    public static final class Builder extends GastroBaseBuilder<Builder, GastronomySnippet> {

        public Builder() {}

        public Builder(GastronomySnippet snippet) {
            super(snippet);
        }

        /**
         * Returns a new {@link GastronomySnippet} instance.
         *
         * @return The {@link GastronomySnippet} instance
         */
        @Override
        public GastronomySnippet build() {
            return new GastronomySnippet(this);
        }

        @Override
        protected Builder self() {
            // Returning this lets the base builder's setters hand back this concrete Builder type.
            return this;
        }
    }
}
