package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Snippet model object for huts.
 */
@JsonDeserialize(builder = HutSnippet.Builder.class)
public class HutSnippet extends Ooi {

    /**
     * Lists come from CollectionUtils.safeCopy; open state is never null after construction.
     */
    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    private final PriceInfo mPriceInfo;
    private final OpenState mOpenState;
    /**
     * A primitive int, so a missing "bedCount" reads as 0.
     */
    private final int mBedCount;
    private final OpenTimes mOpenTimes;
    /**
     * A primitive double, so a missing distance reads as 0.0.
     */
    private final double mNotificationDistance;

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
     * Return the price info.
     */
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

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
     * Return the open times.
     */
    public OpenTimes getOpenTimes() {
        return mOpenTimes;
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
        // Selects the handle(HutSnippet) overload.
        action.handle(this);
    }

    // ---

    protected HutSnippet(HutBaseBuilder<?, ? extends HutSnippet> builder) {
        super(builder);

        // Uses CollectionUtils.safeCopy, as the builder does, so the snippet keeps its own lists.
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        mSeals = CollectionUtils.safeCopy(builder.mSeals);
        mPriceInfo = builder.mPriceInfo;
        // A null open state becomes OpenState.UNKNOWN, so getOpenState() never returns null.
        mOpenState = (builder.mOpenState != null) ? builder.mOpenState : OpenState.UNKNOWN;
        mBedCount = builder.mBedCount;
        mOpenTimes = builder.mOpenTimes;
        mNotificationDistance = builder.mNotificationDistance;
    }

    /**
     * Static entry point. It returns the wildcard base type so callers need not name Builder.
     */
    public static HutBaseBuilder<?, ? extends HutSnippet> builder() {
        return new Builder();
    }

    @Override
    public HutBaseBuilder<?, ? extends HutSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Generic self-typed builder. T keeps the concrete builder type through chained setters.
     */
    public static abstract class HutBaseBuilder<T extends HutBaseBuilder<T, V>, V extends HutSnippet>
            extends OoiBaseBuilder<T, V> {

        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private PriceInfo mPriceInfo;
        private OpenState mOpenState;
        private int mBedCount;
        private OpenTimes mOpenTimes;
        private double mNotificationDistance;

        protected HutBaseBuilder() {
            // Preset type HUT, matching the "hut" subtype name.
            type(OoiType.HUT);
        }

        /**
         * Copy constructor for newBuilder(). Any new field must be added here as well as in the
         * snippet constructor.
         */
        protected HutBaseBuilder(HutSnippet snippet) {
            super(snippet);

            // Lists go through safeCopy when taken back into a builder.
            mProperties = CollectionUtils.safeCopy(snippet.mProperties);
            mSeals = CollectionUtils.safeCopy(snippet.mSeals);
            mPriceInfo = snippet.mPriceInfo;
            // Already non-null, because the snippet constructor resolved it.
            mOpenState = snippet.mOpenState;
            mOpenTimes = snippet.mOpenTimes;
            mBedCount = snippet.mBedCount;
            mNotificationDistance = snippet.mNotificationDistance;
        }

        /**
         * Set the properties of this ooi.
         *
         * @param value {@link HutSnippet#getProperties()}
         */
        @JsonProperty("properties")
        public T properties(List<Tag> value) {
            this.mProperties = value;
            return self();
        }

        /**
         * Set the seals of this ooi.
         *
         * @param value {@link HutSnippet#getSeals()}
         */
        @JsonProperty("seals")
        public T seals(List<Tag> value) {
            this.mSeals = value;
            return self();
        }

        /**
         * Set the price info.
         *
         * @param value {@link HutSnippet#getPriceInfo()}
         */
        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo value) {
            this.mPriceInfo = value;
            return self();
        }

        /**
         * Set the open state.
         *
         * @param value {@link HutSnippet#getOpenState()}
         */
        @JsonProperty("openState")
        public T openState(OpenState value) {
            this.mOpenState = value;
            return self();
        }

        /**
         * Set the bed count.
         *
         * @param value {@link HutSnippet#getBedCount()}
         */
        @JsonProperty("bedCount")
        public T bedCount(int value) {
            // No range check: negative values are stored as given.
            this.mBedCount = value;
            return self();
        }

        /**
         * Set the open times.
         *
         * @param value {@link HutSnippet#getOpenTimes()}
         */
        @JsonProperty("openTimes")
        public T openTimes(OpenTimes value) {
            this.mOpenTimes = value;
            return self();
        }

        /**
         * Set the notification distance.
         *
         * @param value {@link HutSnippet#getNotificationDistance()}
         */
        @JsonProperty("notificationDistance")
        public T notificationDistance(double value) {
            this.mNotificationDistance = value;
            return self();
        }
    }

    // ---

    public static final class Builder extends HutBaseBuilder<Builder, HutSnippet> {

        public Builder() {}

        public Builder(HutSnippet snippet) {
            super(snippet);
        }

        @Override
        public HutSnippet build() {
            return new HutSnippet(this);
        }

        /**
         * Returns this as the concrete Builder for the base class's chained setters.
         */
        @Override
        protected Builder self() {
            return this;
        }
    }
}
