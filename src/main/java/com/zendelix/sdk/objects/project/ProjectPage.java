/*
 * Models a project page configured in the CMS as an immutable value: its type, texts, featured
 * content ids, a primary image, a list of images and its sections of widgets. Jackson fills the
 * nested Builder, and build() passes it to the private constructor, which turns every list into an
 * unmodifiable copy or an empty list. newBuilder() starts a builder from an existing page, so one
 * field can be changed and a new page built. Each Section filters its widgets and keeps only those
 * Jackson could map to a known subclass.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page the project configures in the CMS, e.g. the discover page: featured content, images and sections of widgets.
 */
@JsonDeserialize(builder = ProjectPage.Builder.class)
public class ProjectPage implements Validatable {

    private final Type mType;
    private final Texts mTexts;
    private final List<IdObject> mFeatured;
    private final IdObject mPrimaryImage;
    private final List<Image> mImages;
    private final List<Section> mBasic;

    private ProjectPage(Builder builder) {
        mType = builder.mType;
        mTexts = builder.mTexts;
        // Copying into a new ArrayList detaches the page from the caller's list, and the
        // unmodifiable wrapper blocks changes through the getter; null becomes an empty list.
        // Images and basic follow the same pattern.
        mFeatured = builder.mFeatured != null ? Collections.unmodifiableList(new ArrayList<>(builder.mFeatured)) : Collections.emptyList();
        mPrimaryImage = builder.mPrimaryImage;
        mImages = builder.mImages != null ? Collections.unmodifiableList(new ArrayList<>(builder.mImages)) : Collections.emptyList();
        mBasic = builder.mBasic != null ? Collections.unmodifiableList(new ArrayList<>(builder.mBasic)) : Collections.emptyList();
    }

    @JsonProperty("type")
    public Type getType() {
        return mType;
    }

    @JsonProperty("texts")
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * The content objects the page features (by id).
     */
    @JsonProperty("featured")
    public List<IdObject> getFeatured() {
        return mFeatured;
    }

    @JsonProperty("primaryImage")
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    @JsonProperty("images")
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * The page's sections of widgets.
     */
    @JsonProperty("basic")
    public List<Section> getBasic() {
        return mBasic;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Only the type decides validity; a page with no texts, sections or images still counts as
        // valid.
        return mType != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Type mType;
        private Texts mTexts;
        private List<IdObject> mFeatured;
        private IdObject mPrimaryImage;
        private List<Image> mImages;
        private List<Section> mBasic;

        public Builder() {
        }

        /**
         * Takes the page's lists as they are; build() copies them again, so the new page never
         * shares a modifiable list.
         */
        public Builder(ProjectPage value) {
            mType = value.mType;
            mTexts = value.mTexts;
            mFeatured = value.mFeatured;
            mPrimaryImage = value.mPrimaryImage;
            mImages = value.mImages;
            mBasic = value.mBasic;
        }

        @JsonProperty("type")
        public Builder type(Type value) {
            mType = value;
            return this;
        }

        @JsonProperty("texts")
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        @JsonProperty("featured")
        public Builder featured(List<IdObject> value) {
            mFeatured = value;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject value) {
            mPrimaryImage = value;
            return this;
        }

        @JsonProperty("images")
        public Builder images(List<Image> value) {
            mImages = value;
            return this;
        }

        @JsonProperty("basic")
        public Builder basic(List<Section> value) {
            mBasic = value;
            return this;
        }

        public ProjectPage build() {
            return new ProjectPage(this);
        }
    }

    public enum Type {
        @JsonProperty("discover")
        DISCOVER_PAGE("discover"),

        @JsonProperty("challenges")
        CHALLENGES_PAGE("challenges");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Matches exactly: "discover" gives DISCOVER_PAGE, "challenges" gives CHALLENGES_PAGE, and
         * anything else or null gives null.
         */
        public static Type from(String rawValue) {
            for (Type value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * A section of the page: its widgets in order.
     */
    public static class Section {

        private final String mItemId;
        private final String mTitle;
        private final List<PageWidgetItem> mItems;

        /**
         * Jackson calls this constructor directly with the three JSON fields, so Section needs no
         * builder.
         */
        @com.fasterxml.jackson.annotation.JsonCreator
        public Section(@JsonProperty("itemId") String itemId, @JsonProperty("title") String title,
                @JsonProperty("items") List<PageWidgetItem> items) {
            mItemId = itemId;
            mTitle = title;
            // Drops null entries, so a JSON list whose widgets read as [text, null, image] keeps
            // two, in their original order. A null or missing items array gives an empty list.
            List<PageWidgetItem> known = new ArrayList<>();
            if (items != null) {
                for (PageWidgetItem item : items) {
                    if (item != null) {
                        known.add(item);
                    }
                }
            }
            // Wrapped unmodifiable, so callers cannot change the list that getItems() returns.
            mItems = Collections.unmodifiableList(known);
        }

        @JsonProperty("itemId")
        public String getItemId() {
            return mItemId;
        }

        @JsonProperty("title")
        public String getTitle() {
            return mTitle;
        }

        /**
         * The widgets of known types; never null.
         */
        @JsonProperty("items")
        public List<PageWidgetItem> getItems() {
            return mItems;
        }
    }
}
