/*
 * Pairs two Source references, one for the club and one for its section. It is built through a
 * nested Builder that Jackson uses for deserialization.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Owner of a hut: the alpine club and its section, each a name with an optional link.
 */
@JsonDeserialize(builder = HolderInfo.Builder.class)
public class HolderInfo {

    /**
     * Either field may be null when the JSON omits it, and nothing here links the section to the
     * club.
     */
    private final Source mAlpineClub;
    private final Source mSection;

    public Source getAlpineClub() {
        return mAlpineClub;
    }

    public Source getSection() {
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

        private Source mAlpineClub;
        private Source mSection;

        public Builder() {
        }

        /**
         * Copies both Source references, so the builder and the source instance share the same
         * Source objects.
         */
        public Builder(HolderInfo value) {
            mAlpineClub = value.mAlpineClub;
            mSection = value.mSection;
        }

        @JsonProperty("alpineClub")
        public Builder alpineClub(Source value) {
            mAlpineClub = value;
            return this;
        }

        @JsonProperty("section")
        public Builder section(Source value) {
            mSection = value;
            return this;
        }

        /**
         * Each call creates a new HolderInfo from the builder's current state.
         */
        public HolderInfo build() {
            return new HolderInfo(this);
        }
    }
}
