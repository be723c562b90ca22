/*
 * Models the detailed form of an accessibility report, adding images, texts, coordinates, a
 * certification and one Impairment value per disability kind to the inherited snippet state.
 * Jackson creates it through the nested Builder: first the no-arg constructor, then the
 * @JsonProperty setters for matching keys, then build(), which passes the builder to the private
 * constructor. newBuilder() and asSnippet() lead from a finished report back to an editable
 * builder or to the reduced snippet form. The winter flag is fixed at false: the getter is kept
 * out of JSON and the builder setter drops its argument.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Certification;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Impairment;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for accessibility reports.
 */
@JsonDeserialize(builder = AccessibilityReport.Builder.class)
public class AccessibilityReport extends AccessibilityReportSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final Certification mCertified;
    private final Impairment mWalkingDisability;
    private final Impairment mVisualImpairment;
    private final Impairment mHearingImpairment;
    private final Impairment mCognitiveDisability;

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

    public Certification getCertified() {
        return mCertified;
    }

    public Impairment getWalkingDisability() {
        return mWalkingDisability;
    }

    public Impairment getVisualImpairment() {
        return mVisualImpairment;
    }

    public Impairment getHearingImpairment() {
        return mHearingImpairment;
    }

    public Impairment getCognitiveDisability() {
        return mCognitiveDisability;
    }

    /**
     * This type has no winter flag.
     */
    @Override
    @JsonIgnore
    public boolean isWinter() {
        return false;
    }

    /**
     * Hands this report to the action; because the call is written in this class, the argument's
     * static type is AccessibilityReport when Java picks the handle method.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Goes through the snippet builder's copy constructor; images, texts, coordinates,
     * certification and the four impairments are declared only in this class, so the snippet
     * cannot carry them.
     */
    @Override
    public AccessibilityReportSnippet asSnippet() {
        return new AccessibilityReportSnippet.Builder(this).build();
    }

    private AccessibilityReport(Builder builder) {
        // super(builder) hands the same builder to the snippet constructor before this class's
        // fields are set; lists pass through CollectionUtils.safeCopy, while Texts, Certification
        // and Impairment references are kept as given.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mCertified = builder.mCertified;
        mWalkingDisability = builder.mWalkingDisability;
        mVisualImpairment = builder.mVisualImpairment;
        mHearingImpairment = builder.mHearingImpairment;
        mCognitiveDisability = builder.mCognitiveDisability;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // All fields are final, so a changed report is made by editing this preloaded builder and
        // calling build() again.
        return new Builder(this);
    }

    public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReport> implements OoiDetailedBuilder<Builder, AccessibilityReport> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private Certification mCertified;
        private Impairment mWalkingDisability;
        private Impairment mVisualImpairment;
        private Impairment mHearingImpairment;
        private Impairment mCognitiveDisability;

        public Builder() {
            // A fresh builder is typed ACCESSIBILITY_REPORT and gets an empty image list, so
            // addImage and removeImage have a list to work on; coordinates stay null until
            // coordinates(...) is called.
            type(OoiType.ACCESSIBILITY_REPORT);
            mImages = new ArrayList<>();
        }

        public Builder(AccessibilityReport other) {
            // other goes to the base builder constructor first; lists then pass through safeCopy
            // as in the private constructor, and the remaining references are shared with other.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mCertified = other.mCertified;
            mWalkingDisability = other.mWalkingDisability;
            mVisualImpairment = other.mVisualImpairment;
            mHearingImpairment = other.mHearingImpairment;
            mCognitiveDisability = other.mCognitiveDisability;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            // Keeps the caller's list object itself, so later addImage or removeImage calls hand
            // that same list to OoiUtils.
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

        @JsonProperty("certified")
        public Builder certified(Certification value) {
            mCertified = value;
            return this;
        }

        @JsonProperty("walkingDisability")
        public Builder walkingDisability(Impairment value) {
            mWalkingDisability = value;
            return this;
        }

        @JsonProperty("visualImpairment")
        public Builder visualImpairment(Impairment value) {
            mVisualImpairment = value;
            return this;
        }

        @JsonProperty("hearingImpairment")
        public Builder hearingImpairment(Impairment value) {
            mHearingImpairment = value;
            return this;
        }

        @JsonProperty("cognitiveDisability")
        public Builder cognitiveDisability(Impairment value) {
            mCognitiveDisability = value;
            return this;
        }

        /**
         * Required by OoiDetailedBuilder but ignored, consistent with isWinter() returning false.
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
        public AccessibilityReport build() {
            // No field is checked here; any reference that was never set, such as texts or
            // certified, is null in the built report.
            return new AccessibilityReport(this);
        }
    }
}
