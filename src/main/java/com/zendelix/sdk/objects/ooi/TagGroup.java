/*
 * Immutable named group of Tag objects with a title, read from JSON through its nested Builder.
 * The tag list passes through CollectionUtils.safeCopy both when a group is built and when
 * newBuilder() seeds a Builder from one, while tags() stores the list handed to it as given until
 * build() runs. Unlike Tag, this class does not extend IdObject.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A group of tags, as the platform data lists them.
 */
@JsonDeserialize(builder = TagGroup.Builder.class)
public class TagGroup {

    private final String mName;
    private final String mTitle;
    private final List<Tag> mTags;

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    private TagGroup(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        // Whatever getTags() returns is what safeCopy gave back here, including for a null or
        // empty builder list.
        mTags = CollectionUtils.safeCopy(builder.mTags);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private String mTitle;
        private List<Tag> mTags;

        public Builder() {
        }

        public Builder(TagGroup value) {
            mName = value.mName;
            mTitle = value.mTitle;
            mTags = CollectionUtils.safeCopy(value.mTags);
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("tags")
        public Builder tags(List<Tag> value) {
            // Keeps the caller's list reference, so changes made to that list before build() are
            // what safeCopy sees at build time.
            mTags = value;
            return this;
        }

        public TagGroup build() {
            return new TagGroup(this);
        }
    }
}
