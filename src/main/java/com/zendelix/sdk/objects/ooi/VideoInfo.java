/*
 * Immutable value holding a video's YouTube id and its duration. Jackson builds it through
 * Builder, calling the @JsonProperty setters for the keys it finds and then build(). newBuilder()
 * seeds a Builder from an existing instance, so a changed copy can be made without touching the
 * original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Video of an image.
 */
@JsonDeserialize(builder = VideoInfo.Builder.class)
public class VideoInfo {

    private final String mYoutubeId;
    /**
     * Boxed so that an absent duration stays null instead of reading as 0.
     */
    private final Integer mDuration;

    public String getYoutubeId() {
        return mYoutubeId;
    }

    public Integer getDuration() {
        return mDuration;
    }

    private VideoInfo(Builder builder) {
        mYoutubeId = builder.mYoutubeId;
        mDuration = builder.mDuration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mYoutubeId;
        private Integer mDuration;

        public Builder() {
        }

        /**
         * Carries both fields over by reference; keep this in step with the private constructor
         * whenever a field is added.
         */
        public Builder(VideoInfo value) {
            mYoutubeId = value.mYoutubeId;
            mDuration = value.mDuration;
        }

        @JsonProperty("youtubeId")
        public Builder youtubeId(String value) {
            mYoutubeId = value;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(Integer value) {
            mDuration = value;
            return this;
        }

        public VideoInfo build() {
            return new VideoInfo(this);
        }
    }
}
