/*
 * Immutable author record with a name, a profile image id and a set of labels, read through the
 * Builder that Jackson uses for name, profileImageId and labels. It extends IdObject and overrides
 * isValid so that only the name decides validity. The labels pass through CollectionUtils.safeCopy
 * both when an author is built and when an author is turned back into a builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * The author of an ooi, as given in its meta data.
 */
@JsonDeserialize(builder = Author.Builder.class)
public class Author extends IdObject {

    private final String mName;
    private final String mProfileImageId;
    private final Set<Label> mLabels;

    public String getName() {
        return mName;
    }

    public String getProfileImageId() {
        return mProfileImageId;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public boolean hasLabel(Label label) {
        // Guards against a null label set, in which case every label is reported as absent instead
        // of the call throwing.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * Valid when it has a name.
     */
    @Override
    public boolean isValid() {
        return mName != null;
    }

    private Author(Builder builder) {
        super(builder);
        mName = builder.mName;
        mProfileImageId = builder.mProfileImageId;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Author> {

        private String mName;
        private String mProfileImageId;
        private Set<Label> mLabels;

        public Builder() {
        }

        public Builder(Author value) {
            super(value);
            mName = value.mName;
            mProfileImageId = value.mProfileImageId;
            mLabels = CollectionUtils.safeCopy(value.mLabels);
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("profileImageId")
        public Builder profileImageId(String value) {
            mProfileImageId = value;
            return this;
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> value) {
            // Stores the caller's set as given; it passes through safeCopy only when build() runs.
            mLabels = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Author build() {
            return new Author(this);
        }
    }
}
