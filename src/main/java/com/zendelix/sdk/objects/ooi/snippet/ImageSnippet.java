/*
 * Holds an immutable image snippet: the set of relations that say how the image is used, plus
 * optional audio and video info. Builder fills the fields from JSON or code, and addRelation and
 * removeRelation edit the relation set copy-on-write. build() passes the set through
 * CollectionUtils.safeCopy into the snippet. hasRelation answers membership without callers
 * checking for a null set. Relation ties each constant to its JSON string, used both by Jackson
 * and by the manual lookup in from.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.AudioInfo;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Snippet model object for images; relations say what the image is used as for its ooi.
 */
@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends Ooi {

    private final Set<Relation> mRelations;
    private final AudioInfo mAudioInfo;
    private final VideoInfo mVideoInfo;

    public Set<Relation> getRelations() {
        return mRelations;
    }

    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * This is null-safe: a snippet built without any relations reports false for every relation
     * instead of throwing.
     */
    public boolean hasRelation(Relation relation) {
        return mRelations != null && mRelations.contains(relation);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type ImageSnippet of this selects the image overload of handle.
        action.handle(this);
    }

    /**
     * Copies the relation set through CollectionUtils.safeCopy. The audio and video info are kept
     * by reference.
     */
    protected ImageSnippet(ImageBaseBuilder<?, ? extends ImageSnippet> builder) {
        super(builder);
        mRelations = CollectionUtils.safeCopy(builder.mRelations);
        mAudioInfo = builder.mAudioInfo;
        mVideoInfo = builder.mVideoInfo;
    }

    public static ImageBaseBuilder<?, ? extends ImageSnippet> builder() {
        return new Builder();
    }

    @Override
    public ImageBaseBuilder<?, ? extends ImageSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ImageBaseBuilder<Builder, ImageSnippet> {

        public Builder() {
        }

        public Builder(ImageSnippet snippet) {
            super(snippet);
        }

        @Override
        public ImageSnippet build() {
            return new ImageSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class ImageBaseBuilder<T extends ImageBaseBuilder<T, V>, V extends ImageSnippet> extends OoiBaseBuilder<T, V> {

        private Set<Relation> mRelations;
        private AudioInfo mAudioInfo;
        private VideoInfo mVideoInfo;

        protected ImageBaseBuilder() {
            // Stamps the type IMAGE before any setter runs.
            type(OoiType.IMAGE);
        }

        protected ImageBaseBuilder(ImageSnippet snippet) {
            super(snippet);
            mRelations = CollectionUtils.safeCopy(snippet.mRelations);
            mAudioInfo = snippet.mAudioInfo;
            mVideoInfo = snippet.mVideoInfo;
        }

        @JsonProperty("relations")
        public T relations(Set<Relation> value) {
            // Keeps the caller's set reference as is. addRelation and removeRelation replace it
            // with a new HashSet rather than changing it.
            mRelations = value;
            return self();
        }

        @JsonProperty("audioInfo")
        public T audioInfo(AudioInfo value) {
            mAudioInfo = value;
            return self();
        }

        @JsonProperty("videoInfo")
        public T videoInfo(VideoInfo value) {
            mVideoInfo = value;
            return self();
        }

        /**
         * Adds the relation unless the image already has it.
         */
        public T addRelation(Relation relation) {
            // Copies into a fresh HashSet before adding, so a set passed to relations() or copied
            // from a snippet is never changed, and a null set starts empty. Because it is a set,
            // adding IS_GALLERY twice still leaves a single entry.
            mRelations = mRelations != null ? new HashSet<>(mRelations) : new HashSet<>();
            mRelations.add(relation);
            return self();
        }

        public T removeRelation(Relation relation) {
            // With no set yet there is nothing to remove, so the field stays null rather than
            // becoming empty. Otherwise the same copy-before-change rule as in addRelation
            // applies.
            if (mRelations != null) {
                mRelations = new HashSet<>(mRelations);
                mRelations.remove(relation);
            }
            return self();
        }
    }

    public enum Relation {
        @JsonProperty("isPrimary")
        IS_PRIMARY("isPrimary"),

        @JsonProperty("isGallery")
        IS_GALLERY("isGallery"),

        @JsonProperty("isBackground")
        IS_BACKGROUND("isBackground"),

        @JsonProperty("isProfile")
        IS_PROFILE("isProfile"),

        @JsonProperty("isForAudioguide")
        IS_FOR_AUDIOGUIDE("isForAudioguide");

        public final String mRawValue;

        Relation(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Relation from(String rawValue) {
            // Scans all five constants in order with case-sensitive equals. A null argument
            // matches nothing because equals(null) is false. For example, from("isProfile") gives
            // IS_PROFILE, while from("IsProfile") falls through to the final return.
            for (Relation value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
