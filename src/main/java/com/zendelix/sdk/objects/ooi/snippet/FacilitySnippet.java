package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for facilities.
 */
@JsonDeserialize(builder = FacilitySnippet.Builder.class)
public class FacilitySnippet extends Ooi {

    private final String mDayOfInspection;
    private final String mLocationNumber;
    private final boolean mHasOpenTasks;
    /**
     * A primitive, so "not set" cannot be told apart from a distance of 0.0.
     */
    private final double mNotificationDistance;

    /**
     * <p>
     * Get the day of inspection.
     */
    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    /**
     * <p>
     * Get the location number of this facility.
     */
    public String getLocationNumber() {
        return mLocationNumber;
    }

    /**
     * <p>
     * True if there are open tasks for this facility.
     */
    @JsonProperty("hasOpenTasks")
    public boolean hasOpenTasks() {
        return mHasOpenTasks;
    }

    /**
     * <p>
     * Get the notification distance.
     */
    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(OoiSnippetAction action) {
        // Double dispatch: the overload chosen is handle(FacilitySnippet), not the generic
        // handle(OoiSnippet).
        action.handle(this);
    }

    // ---

    protected FacilitySnippet(FacilityBaseBuilder<?, ? extends FacilitySnippet> builder) {
        // The shared Ooi fields are set first by the parent; only the facility fields are taken
        // from the builder here.
        super(builder);

        mDayOfInspection = builder.mDayOfInspection;
        mLocationNumber = builder.mLocationNumber;
        mHasOpenTasks = builder.mHasOpenTasks;
        mNotificationDistance = builder.mNotificationDistance;
    }

    /**
     * The return type is the wildcard base builder, so callers chain setters without naming the
     * concrete Builder.
     */
    public static FacilityBaseBuilder<?, ? extends FacilitySnippet> builder() {
        return new Builder();
    }

    @Override
    public FacilityBaseBuilder<?, ? extends FacilitySnippet> newBuilder() {
        // Seeds a builder with every field of this instance, so a modified copy can be built
        // without touching this immutable object.
        return new Builder(this);
    }

    /**
     * Self-typed generic builder: T is the concrete builder returned by each setter, so chained
     * calls keep the subclass type. V is the snippet that build() produces.
     */
    public static abstract class FacilityBaseBuilder<T extends FacilityBaseBuilder<T, V>, V extends FacilitySnippet>
            extends OoiBaseBuilder<T, V> {

        private String mDayOfInspection;
        private String mLocationNumber;
        private boolean mHasOpenTasks;
        private double mNotificationDistance;

        protected FacilityBaseBuilder() {
            // Every new facility builder starts with type FACILITY, which matches the "facility"
            // subtype name in OoiSnippet.
            type(OoiType.FACILITY);
        }

        /**
         * Copy constructor used by newBuilder(). It must list every field, or a copied snippet
         * silently loses that value.
         */
        protected FacilityBaseBuilder(FacilitySnippet snippet) {
            super(snippet);

            mDayOfInspection = snippet.mDayOfInspection;
            mLocationNumber = snippet.mLocationNumber;
            mHasOpenTasks = snippet.mHasOpenTasks;
            mNotificationDistance = snippet.mNotificationDistance;
        }

        /**
         * Set the day of inspection.
         *
         * @param value {@link FacilitySnippet#getDayOfInspection()}
         */
        @JsonProperty("dayOfInspection")
        public T dayOfInspection(String value) {
            this.mDayOfInspection = value;
            return self();
        }

        /**
         * Set the location number of this facility.
         *
         * @param value {@link FacilitySnippet#getLocationNumber()}
         */
        @JsonProperty("locationNumber")
        public T locationNumber(String value) {
            this.mLocationNumber = value;
            return self();
        }

        /**
         * True if there are open tasks for this facility.
         *
         * @param value {@link FacilitySnippet#hasOpenTasks()}
         */
        @JsonProperty("hasOpenTasks")
        public T hasOpenTasks(boolean value) {
            // Bound to the same "hasOpenTasks" JSON name as the getter, so reading and writing use
            // the same key.
            this.mHasOpenTasks = value;
            return self();
        }

        /**
         * Set the notification distance.
         *
         * @param value {@link FacilitySnippet#getNotificationDistance()}
         */
        @JsonProperty("notificationDistance")
        public T notificationDistance(double value) {
            this.mNotificationDistance = value;
            return self();
        }
    }

    // ---

    public static final class Builder extends FacilityBaseBuilder<Builder, FacilitySnippet> {

        public Builder() {}

        public Builder(FacilitySnippet snippet) {
            super(snippet);
        }

        /**
         * Returns a new {@link FacilitySnippet} instance.
         *
         * @return The {@link FacilitySnippet} instance
         */
        @Override
        public FacilitySnippet build() {
            return new FacilitySnippet(this);
        }

        /**
         * Returns this with its concrete type, which the base builder setters hand back to the
         * caller.
         */
        @Override
        protected Builder self() {
            return this;
        }
    }
}
