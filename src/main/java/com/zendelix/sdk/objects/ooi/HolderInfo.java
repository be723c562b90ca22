package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Owner of a hut (alpine club and section).
 */
@JsonDeserialize(builder = HolderInfo.Builder.class)
public class HolderInfo {

    private final String mAlpineClub;
    private final String mSection;

    public String getAlpineClub() {
        return mAlpineClub;
    }

    public String getSection() {
        return mSection;
    }

    private HolderInfo(Builder builder) {
        mAlpineClub = builder.mAlpineClub;
        mSection = builder.mSection;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mAlpineClub;
        private String mSection;

        public Builder() {
        }

        public Builder(HolderInfo value) {
            mAlpineClub = value.mAlpineClub;
            mSection = value.mSection;
        }

        @JsonProperty("alpineClub")
        public Builder alpineClub(String value) {
            mAlpineClub = value;
            return this;
        }

        @JsonProperty("section")
        public Builder section(String value) {
            mSection = value;
            return this;
        }

        public HolderInfo build() {
            return new HolderInfo(this);
        }
    }
}
