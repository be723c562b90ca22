/*
 * Holds a gallery widget: a display appearance plus the ids of the content objects it shows.
 * Jackson builds it through the nested Builder, whose setters collect the JSON fields and whose
 * build() hands itself to the private constructor. The base builder supplies the id, title and
 * HTML text. The constructor fixes the type to GALLERY, and apply() routes the widget to the
 * gallery overload of a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.List;

/**
 * A gallery of images (by id).
 */
@JsonDeserialize(builder = PageWidgetGalleryItem.Builder.class)
public class PageWidgetGalleryItem extends PageWidgetItem {

    /**
     * Null when the JSON has no appearance field; unlike dataIds it gets no default.
     */
    private final Appearance mAppearance;
    private final List<IdObject> mDataIds;

    private PageWidgetGalleryItem(Builder builder) {
        super(builder, Type.GALLERY);
        mAppearance = builder.mAppearance;
        // A missing or null dataIds field becomes an empty list, so callers can iterate without a
        // null check.
        mDataIds = builder.mDataIds != null ? builder.mDataIds : Collections.emptyList();
    }

    @JsonProperty("appearance")
    public Appearance getAppearance() {
        return mAppearance;
    }

    @JsonProperty("dataIds")
    public List<IdObject> getDataIds() {
        return mDataIds;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PageWidgetGalleryItem> {

        private Appearance mAppearance;
        private List<IdObject> mDataIds;

        @JsonProperty("appearance")
        public Builder appearance(Appearance value) {
            mAppearance = value;
            return this;
        }

        @JsonProperty("dataIds")
        public Builder dataIds(List<IdObject> value) {
            mDataIds = value;
            return this;
        }

        /**
         * Returns this typed as Builder, so the base builder's chained setters such as title()
         * keep the subclass type and its own setters stay reachable.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PageWidgetGalleryItem build() {
            return new PageWidgetGalleryItem(this);
        }
    }

    public enum Appearance {
        @JsonProperty("gallerySingleSlider")
        GALLERY_SINGLE_SLIDER("gallerySingleSlider"),

        @JsonProperty("gallerySliderMedium")
        GALLERY_SLIDER_MEDIUM("gallerySliderMedium"),

        @JsonProperty("gallerySquareGrid")
        GALLERY_SQUARE_GRID("gallerySquareGrid"),

        @JsonProperty("galleryTeaserLarge")
        GALLERY_TEASER_LARGE("galleryTeaserLarge");

        public final String mRawValue;

        Appearance(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Matches rawValue against each constant by exact, case-sensitive equality. For example
         * "gallerySquareGrid" gives GALLERY_SQUARE_GRID, while "GallerySquareGrid", any unknown
         * text or null gives null.
         */
        public static Appearance from(String rawValue) {
            for (Appearance value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
