/*
 * Holds the properties of a crossing feature, which here are only its announcement. Jackson builds
 * it through Builder, and newBuilder copies the announcement so a changed copy can be built while
 * this instance stays as it is.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The properties of a crossing feature ("type": "crossing") of a navigation route.
 */
@JsonDeserialize(builder = Crossing.Builder.class)
public class Crossing {

    /**
     * Taken from the builder as given, so it is null when the data has no "announcement" key.
     */
    private final Announcement mAnnouncement;

    private Crossing(Builder builder) {
        mAnnouncement = builder.mAnnouncement;
    }

    @JsonProperty("announcement")
    public Announcement getAnnouncement() {
        return mAnnouncement;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Announcement mAnnouncement;

        public Builder() {
        }

        public Builder(Crossing value) {
            mAnnouncement = value.mAnnouncement;
        }

        @JsonProperty("announcement")
        public Builder announcement(Announcement value) {
            mAnnouncement = value;
            return this;
        }

        public Crossing build() {
            return new Crossing(this);
        }
    }
}
