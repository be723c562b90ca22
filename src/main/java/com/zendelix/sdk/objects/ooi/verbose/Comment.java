/*
 * Models the detailed form of a comment, adding images, texts, coordinates, a winter flag, nested
 * answers and an experiencedAt string to the inherited snippet state. Answers are Comment objects
 * themselves, so Jackson builds each element of an answers array through this same Builder,
 * recursing as deep as the JSON nests. The nested Builder is the only way to the private
 * constructor, and newBuilder() lets a built comment be edited into a new one.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for comments, questions (with their answers) and reviews (with their assessment).
 */
@JsonDeserialize(builder = Comment.Builder.class)
public class Comment extends CommentSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    /**
     * Each answer may carry its own answers, forming a tree; the builder leaves this null until
     * answers(...) is called.
     */
    private final List<Comment> mAnswers;
    /**
     * Kept as the string received; nothing here parses it as a time.
     */
    private final String mExperiencedAt;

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

    /**
     * Keeps the JSON name isWinter rather than the winter Jackson would derive from the getter.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public List<Comment> getAnswers() {
        return mAnswers;
    }

    public String getExperiencedAt() {
        return mExperiencedAt;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // This call alone does not visit the answers; an action that needs them has to read
        // getAnswers().
        action.handle(this);
    }

    @Override
    public CommentSnippet asSnippet() {
        // The CommentSnippet result has no answers, images, texts, coordinates or experiencedAt,
        // as those are declared only in this class.
        return new CommentSnippet.Builder(this).build();
    }

    private Comment(Builder builder) {
        // Inherited state comes from super(builder); images, coordinates and answers pass through
        // CollectionUtils.safeCopy, the rest is taken as set.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mAnswers = CollectionUtils.safeCopy(builder.mAnswers);
        mExperiencedAt = builder.mExperiencedAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends CommentBaseBuilder<Builder, Comment> implements OoiDetailedBuilder<Builder, Comment> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private List<Comment> mAnswers;
        private String mExperiencedAt;

        public Builder() {
            // Typed COMMENT with an empty image list from the start; answers and coordinates start
            // null.
            type(OoiType.COMMENT);
            mImages = new ArrayList<>();
        }

        public Builder(Comment other) {
            // other goes to the base builder constructor first; the three lists pass through
            // safeCopy as in the private constructor.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mAnswers = CollectionUtils.safeCopy(other.mAnswers);
            mExperiencedAt = other.mExperiencedAt;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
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

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean value) {
            mIsWinter = value;
            return this;
        }

        @JsonProperty("answers")
        public Builder answers(List<Comment> value) {
            // Stores the caller's list object; it only passes through safeCopy when build() runs.
            mAnswers = value;
            return this;
        }

        @JsonProperty("experiencedAt")
        public Builder experiencedAt(String value) {
            mExperiencedAt = value;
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
        public Comment build() {
            return new Comment(this);
        }
    }
}
