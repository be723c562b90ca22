/*
 * Groups an ooi's video, audio and link entries as three immutable lists of MediaValue, filled by
 * Jackson through Media.Builder. The builder's setters keep whatever list they are given. Each
 * list passes through CollectionUtils.safeCopy both when build() creates the Media and when
 * newBuilder() seeds a builder from one.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Media links of an ooi (kept so that a stored gastronomy keeps them).
 */
@JsonDeserialize(builder = Media.Builder.class)
public class Media {

    private final List<MediaValue> mVideos;
    private final List<MediaValue> mAudios;
    private final List<MediaValue> mLinks;

    public List<MediaValue> getVideos() {
        return mVideos;
    }

    public List<MediaValue> getAudios() {
        return mAudios;
    }

    public List<MediaValue> getLinks() {
        return mLinks;
    }

    private Media(Builder builder) {
        // The setters store the caller's list reference, so this is the point where the builder's
        // lists are run through safeCopy before the Media keeps them.
        mVideos = CollectionUtils.safeCopy(builder.mVideos);
        mAudios = CollectionUtils.safeCopy(builder.mAudios);
        mLinks = CollectionUtils.safeCopy(builder.mLinks);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private List<MediaValue> mVideos;
        private List<MediaValue> mAudios;
        private List<MediaValue> mLinks;

        public Builder() {
        }

        public Builder(Media value) {
            // The lists pass through safeCopy here too, the same step the constructor applies,
            // before the builder stores them.
            mVideos = CollectionUtils.safeCopy(value.mVideos);
            mAudios = CollectionUtils.safeCopy(value.mAudios);
            mLinks = CollectionUtils.safeCopy(value.mLinks);
        }

        @JsonProperty("videos")
        public Builder videos(List<MediaValue> value) {
            mVideos = value;
            return this;
        }

        @JsonProperty("audios")
        public Builder audios(List<MediaValue> value) {
            mAudios = value;
            return this;
        }

        @JsonProperty("links")
        public Builder links(List<MediaValue> value) {
            mLinks = value;
            return this;
        }

        public Media build() {
            return new Media(this);
        }
    }
}
