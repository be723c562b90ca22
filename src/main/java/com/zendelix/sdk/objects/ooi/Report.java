/*
 * Immutable avalanche report holding a validity Timestamp, a list of Danger entries and Texts.
 * Jackson fills the Builder through its annotated setters and calls build(). The dangers list goes
 * through CollectionUtils.safeCopy both when an instance is built and when newBuilder() seeds a
 * Builder from one; the other two fields are passed on as the same references.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * One avalanche report.
 */
@JsonDeserialize(builder = Report.Builder.class)
public class Report {

    private final Timestamp mValid;
    private final List<Danger> mDangers;
    private final Texts mTexts;

    public Timestamp getValid() {
        return mValid;
    }

    public List<Danger> getDangers() {
        return mDangers;
    }

    public Texts getTexts() {
        return mTexts;
    }

    private Report(Builder builder) {
        mValid = builder.mValid;
        mDangers = CollectionUtils.safeCopy(builder.mDangers);
        mTexts = builder.mTexts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Timestamp mValid;
        private List<Danger> mDangers;
        private Texts mTexts;

        public Builder() {
        }

        public Builder(Report value) {
            mValid = value.mValid;
            mDangers = CollectionUtils.safeCopy(value.mDangers);
            mTexts = value.mTexts;
        }

        @JsonProperty("valid")
        public Builder valid(Timestamp value) {
            mValid = value;
            return this;
        }

        @JsonProperty("dangers")
        public Builder dangers(List<Danger> value) {
            // Stored as given and only run through safeCopy when build() creates the Report.
            // Reassigning it after build() leaves an earlier Report's field unchanged.
            mDangers = value;
            return this;
        }

        @JsonProperty("texts")
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        public Report build() {
            return new Report(this);
        }
    }
}
