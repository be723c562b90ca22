/*
 * Models the detailed form of a condition, adding images, texts, coordinates, a winter flag and an
 * activity Category to the inherited snippet state, and derives from the inherited validity bounds
 * whether it applies now. The nested Builder is filled by code or by Jackson through @JsonProperty
 * setters, and its build() calls the private constructor; newBuilder() reopens a built condition
 * for changes. asSnippet() and apply(...) connect the detailed object to the snippet form and to
 * action handlers.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for conditions.
 */
@JsonDeserialize(builder = Condition.Builder.class)
public class Condition extends ConditionSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    /**
     * Stored as the builder gives it, null if activity(...) was never called.
     */
    private final Category mActivity;

    /** The activity the condition was observed for (from the routing category tree). */
    public Category getActivity() {
        return mActivity;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Whether today lies between validFrom and validUntil (ISO 8601); a missing bound is open.
     */
    @JsonIgnore
    public boolean isValidToday() {
        // The clock is read once so both bounds are compared with the same instant; @JsonIgnore
        // keeps this clock-dependent value out of serialized JSON.
        final long now = System.currentTimeMillis();
        // Both bounds are inclusive and a null bound is open, and the comparison is to the current
        // instant rather than the calendar day. With validFrom parsing to 1000 ms and validUntil
        // to 5000 ms, a now of 1000 or 5000 gives true and 5001 gives false; with validUntil null,
        // any now from 1000 on gives true. The until bound is parsed only when the from test
        // passes, because && short-circuits.
        return (getValidFrom() == null || TimestampUtils.millisFromIso8601Timestamp(getValidFrom()) <= now)
            && (getValidUntil() == null || now <= TimestampUtils.millisFromIso8601Timestamp(getValidUntil()));
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public ConditionSnippet asSnippet() {
        // The ConditionSnippet result lacks the activity, images, texts, coordinates and winter
        // flag declared in this class.
        return new ConditionSnippet.Builder(this).build();
    }

    private Condition(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mActivity = builder.mActivity;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ConditionBaseBuilder<Builder, Condition> implements OoiDetailedBuilder<Builder, Condition> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private Category mActivity;

        public Builder() {
            // Typed CONDITION with an empty image list; activity and coordinates start null.
            type(OoiType.CONDITION);
            mImages = new ArrayList<>();
        }

        public Builder(Condition other) {
            // other goes to the base builder constructor first; lists pass through safeCopy, and
            // texts and the activity Category are shared with other.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mActivity = other.mActivity;
        }

        /**
         * Jackson fills this from the activity key; the Category is stored by reference.
         */
        @JsonProperty("activity")
        public Builder activity(Category value) {
            mActivity = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            mImages = value;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> value) {
            mCoordinates = value;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean value) {
            mIsWinter = value;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace) {
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Condition build() {
            // validFrom is not compared with validUntil here; when from lies after until,
            // isValidToday returns false for every instant.
            return new Condition(this);
        }
    }
}
