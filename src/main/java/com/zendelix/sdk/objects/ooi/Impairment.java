/*
 * Describes accessibility for one kind of impairment through a classification, a free text, a
 * report link and a list of Tag properties. Instances come from a nested Builder that Jackson
 * drives through its @JsonProperty setters. The property list is passed through
 * CollectionUtils.safeCopy when build() runs and again when newBuilder() seeds a builder. The
 * three strings are copied as references.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Accessibility for one kind of impairment.
 */
@JsonDeserialize(builder = Impairment.Builder.class)
public class Impairment {

    private final String mClassification;
    private final String mText;
    private final String mReportUrl;
    /**
     * Declared as a List rather than a Set, so the field type allows ordering and repeated tags.
     */
    private final List<Tag> mProperties;

    public String getClassification() {
        return mClassification;
    }

    public String getText() {
        return mText;
    }

    public String getReportUrl() {
        return mReportUrl;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    private Impairment(Builder builder) {
        mClassification = builder.mClassification;
        mText = builder.mText;
        mReportUrl = builder.mReportUrl;
        // The only field routed through safeCopy; getProperties() returns whatever that call
        // produced.
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mClassification;
        private String mText;
        private String mReportUrl;
        private List<Tag> mProperties;

        public Builder() {
        }

        public Builder(Impairment value) {
            mClassification = value.mClassification;
            mText = value.mText;
            mReportUrl = value.mReportUrl;
            mProperties = CollectionUtils.safeCopy(value.mProperties);
        }

        @JsonProperty("classification")
        public Builder classification(String value) {
            mClassification = value;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String value) {
            mText = value;
            return this;
        }

        @JsonProperty("reportUrl")
        public Builder reportUrl(String value) {
            mReportUrl = value;
            return this;
        }

        /**
         * Keeps the caller's list until build(), so changes to it before then reach what safeCopy
         * receives.
         */
        @JsonProperty("properties")
        public Builder properties(List<Tag> value) {
            mProperties = value;
            return this;
        }

        public Impairment build() {
            return new Impairment(this);
        }
    }
}
