/*
 * Immutable audio reference for an image: a file name and an optional duration. It is set through
 * the Builder, which Jackson uses for the keys audioFile and duration.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Audio guide of an image. It is valid when it names an audio file.
 */
@JsonDeserialize(builder = AudioInfo.Builder.class)
public class AudioInfo implements Validatable {

    private final String mAudioFile;
    /**
     * This is a boxed Integer, so an absent duration stays null instead of becoming 0.
     */
    private final Integer mDuration;

    public String getAudioFile() {
        return mAudioFile;
    }

    public Integer getDuration() {
        return mDuration;
    }

    @Override
    public boolean isValid() {
        // An empty file name counts as missing, so an audioFile of "" gives false just as null
        // does. The duration plays no part in validity.
        return mAudioFile != null && !mAudioFile.isEmpty();
    }

    private AudioInfo(Builder builder) {
        mAudioFile = builder.mAudioFile;
        mDuration = builder.mDuration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mAudioFile;
        private Integer mDuration;

        public Builder() {
        }

        public Builder(AudioInfo value) {
            mAudioFile = value.mAudioFile;
            mDuration = value.mDuration;
        }

        @JsonProperty("audioFile")
        public Builder audioFile(String value) {
            mAudioFile = value;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(Integer value) {
            mDuration = value;
            return this;
        }

        public AudioInfo build() {
            return new AudioInfo(this);
        }
    }
}
