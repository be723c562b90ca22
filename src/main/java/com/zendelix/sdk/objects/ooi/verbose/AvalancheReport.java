/*
 * Models the detailed form of an avalanche report, holding images, texts, coordinates and a
 * history list of Report entries beside the inherited snippet state. Instances come only from the
 * nested Builder's build(), whether the builder is filled directly, by Jackson through its
 * @JsonProperty setters, or via newBuilder() from an existing report. The winter flag does not
 * apply: isWinter() returns false and is excluded from JSON, and the builder setter ignores its
 * value.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for avalanche reports: the current report and earlier ones.
 */
@JsonDeserialize(builder = AvalancheReport.Builder.class)
public class AvalancheReport extends AvalancheReportSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    /**
     * The builder leaves this null until history(...) is called, and the value passes through
     * CollectionUtils.safeCopy at construction.
     */
    private final List<Report> mHistory;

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

    public List<Report> getHistory() {
        return mHistory;
    }

    /**
     * This type has no winter flag.
     */
    @Override
    @JsonIgnore
    public boolean isWinter() {
        return false;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Calls action.handle with this typed as AvalancheReport.
        action.handle(this);
    }

    @Override
    public AvalancheReportSnippet asSnippet() {
        // The returned AvalancheReportSnippet has no fields for history, images, texts or
        // coordinates, since those are declared only in this subclass.
        return new AvalancheReportSnippet.Builder(this).build();
    }

    private AvalancheReport(Builder builder) {
        // Inherited state comes from the base builder via super(builder) before the three lists
        // are passed through safeCopy.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mHistory = CollectionUtils.safeCopy(builder.mHistory);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends AvalancheReportBaseBuilder<Builder, AvalancheReport> implements OoiDetailedBuilder<Builder, AvalancheReport> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<Report> mHistory;

        public Builder() {
            // Typing the builder here means builder() and Jackson both start from
            // AVALANCHE_REPORT; the empty image list lets addImage work before images(...) is ever
            // called.
            type(OoiType.AVALANCHE_REPORT);
            mImages = new ArrayList<>();
        }

        public Builder(AvalancheReport other) {
            // other goes to the base builder constructor first; the lists then pass through
            // safeCopy and the Texts reference is shared.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mHistory = CollectionUtils.safeCopy(other.mHistory);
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

        @JsonProperty("history")
        public Builder history(List<Report> value) {
            // The caller's list is held by reference until build() passes it through safeCopy.
            mHistory = value;
            return this;
        }

        /**
         * Required by OoiDetailedBuilder but has no effect on the built report, whose isWinter()
         * returns false.
         */
        @Override
        public Builder isWinter(boolean isWinter) {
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
        public AvalancheReport build() {
            return new AvalancheReport(this);
        }
    }
}
