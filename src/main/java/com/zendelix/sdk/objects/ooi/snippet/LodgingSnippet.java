package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Snippet model object for lodgings.
 */
@JsonDeserialize(builder = LodgingSnippet.Builder.class)
public class LodgingSnippet extends Ooi {

    /**
     * Open state is never null after construction; the lists pass through CollectionUtils.safe.
     */
    private final OpenState mOpenState;
    private final int mBedCount;
    private final StarCategory mStarCategory;
    private final PriceInfo mPriceInfo;
    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    /**
     * Declared as a boxed Double, while the builder field and the getter use primitive double.
     */
    private final Double mNotificationDistance;

    /**
     * <p>
     * Return the open state ({@link OpenState#UNKNOWN} if none was set).
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * <p>
     * Return the bed count.
     */
    public int getBedCount() {
        return mBedCount;
    }

    /**
     * Return the star category.
     */
    public StarCategory getStarCategory() {
        return mStarCategory;
    }

    /**
     * Return the price info.
     */
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * Return the list of properties.
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * Return the list of seals.
     */
    public List<Tag> getSeals() {
        return mSeals;
    }

    /**
     * <p>
     * Return the notification distance.
     */
    public double getNotificationDistance() {
        // Unboxes the Double field into the primitive return type.
        return mNotificationDistance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to handle(LodgingSnippet).
        action.handle(this);
    }

    // ---

    protected LodgingSnippet(LodgingBaseBuilder<?, ? extends LodgingSnippet> builder) {
        super(builder);

        // A null builder value maps to OpenState.UNKNOWN, as the getter's doc states.
        mOpenState = (builder.mOpenState != null) ? builder.mOpenState : OpenState.UNKNOWN;
        // A primitive int; 0 when "bedCount" is absent.
        mBedCount = builder.mBedCount;
        mStarCategory = builder.mStarCategory;
        mPriceInfo = builder.mPriceInfo;
        // Uses CollectionUtils.safeCopy for both lists, the same as HutSnippet.
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        mSeals = CollectionUtils.safeCopy(builder.mSeals);
        // Autoboxes the builder's primitive double; when never set, this is 0.0.
        mNotificationDistance = builder.mNotificationDistance;
    }

    /**
     * Returns the wildcard base builder type for fluent use.
     */
    public static LodgingBaseBuilder<?, ? extends LodgingSnippet> builder() {
        return new Builder();
    }

    @Override
    public LodgingBaseBuilder<?, ? extends LodgingSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Self-typed builder base. T is the concrete builder and V is the snippet built.
     */
    public static abstract class LodgingBaseBuilder<T extends LodgingBaseBuilder<T, V>, V extends LodgingSnippet>
            extends OoiBaseBuilder<T, V> {

        private OpenState mOpenState;
        private int mBedCount;
        private StarCategory mStarCategory;
        private PriceInfo mPriceInfo;
        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private double mNotificationDistance;

        protected LodgingBaseBuilder() {
            // Preset type LODGING, matching the "lodging" subtype name.
            type(OoiType.LODGING);
        }

        /**
         * Used by newBuilder(). It must mirror every field assigned in the snippet constructor.
         */
        protected LodgingBaseBuilder(LodgingSnippet snippet) {
            super(snippet);

            mOpenState = snippet.mOpenState;
            mBedCount = snippet.mBedCount;
            mStarCategory = snippet.mStarCategory;
            mPriceInfo = snippet.mPriceInfo;
            // Lists taken from the snippet are passed through safeCopy before further editing.
            mProperties = CollectionUtils.safeCopy(snippet.mProperties);
            mSeals = CollectionUtils.safeCopy(snippet.mSeals);
            // Unboxes the stored Double back into the primitive builder field.
            mNotificationDistance = snippet.mNotificationDistance;
        }

        /**
         * Set the open state.
         *
         * @param value {@link LodgingSnippet#getOpenState()}
         */
        @JsonProperty("openState")
        public T openState(OpenState value) {
            this.mOpenState = value;
            return self();
        }

        /**
         * Set the bed count.
         *
         * @param value {@link LodgingSnippet#getBedCount()}
         */
        @JsonProperty("bedCount")
        public T bedCount(int value) {
            this.mBedCount = value;
            return self();
        }

        /**
         * Set the star category.
         *
         * @param value {@link LodgingSnippet#getStarCategory()}
         */
        @JsonProperty("starCategory")
        public T starCategory(StarCategory value) {
            this.mStarCategory = value;
            return self();
        }

        /**
         * Set the price info.
         *
         * @param value {@link LodgingSnippet#getPriceInfo()}
         */
        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo value) {
            this.mPriceInfo = value;
            return self();
        }

        /**
         * Set the properties of this ooi.
         *
         * @param value {@link LodgingSnippet#getProperties()}
         */
        @JsonProperty("properties")
        public T properties(List<Tag> value) {
            this.mProperties = value;
            return self();
        }

        /**
         * Set the seals of this ooi.
         *
         * @param value {@link LodgingSnippet#getSeals()}
         */
        @JsonProperty("seals")
        public T seals(List<Tag> value) {
            this.mSeals = value;
            return self();
        }

        /**
         * Set the notification distance.
         *
         * @param value {@link LodgingSnippet#getNotificationDistance()}
         */
        @JsonProperty("notificationDistance")
        public T notificationDistance(double value) {
            this.mNotificationDistance = value;
            return self();
        }
    }

    // ---

    public static final class Builder extends LodgingBaseBuilder<Builder, LodgingSnippet> {

        public Builder() {}

        public Builder(LodgingSnippet snippet) {
            super(snippet);
        }

        @Override
        public LodgingSnippet build() {
            return new LodgingSnippet(this);
        }

        /**
         * Concrete self type returned by the inherited setters.
         */
        @Override
        protected Builder self() {
            return this;
        }
    }
}
