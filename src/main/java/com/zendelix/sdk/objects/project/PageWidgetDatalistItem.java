/*
 * A page widget item that lists content objects by id and names how to show them; its kind is
 * Type.DATALIST, set in the constructor. Jackson reads it through the Builder's appearance and
 * dataIds setters, where the appearance must be one of the Appearance strings. apply() hands the
 * item to a PageWidgetItemAction, and a missing id list is replaced by an empty one at
 * construction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.List;

/**
 * A list of content objects (by id), shown in one of several appearances.
 */
@JsonDeserialize(builder = PageWidgetDatalistItem.Builder.class)
public class PageWidgetDatalistItem extends PageWidgetItem {

    private final Appearance mAppearance;
    private final List<IdObject> mDataIds;

    private PageWidgetDatalistItem(Builder builder) {
        super(builder, Type.DATALIST);
        mAppearance = builder.mAppearance;
        // A null list becomes an empty list, so getDataIds never returns null; a non-null list is
        // kept as the same reference, so the list given to the builder and this object's list are
        // one object.
        mDataIds = builder.mDataIds != null ? builder.mDataIds : Collections.emptyList();
    }

    @JsonProperty("appearance")
    public Appearance getAppearance() {
        // Null when appearance(...) was never called or was given null; no default appearance is
        // set.
        return mAppearance;
    }

    @JsonProperty("dataIds")
    public List<IdObject> getDataIds() {
        return mDataIds;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        // Passes this item, with its static type PageWidgetDatalistItem, to the action's handle
        // method, so the action can treat data lists on their own.
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PageWidgetDatalistItem> {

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

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PageWidgetDatalistItem build() {
            return new PageWidgetDatalistItem(this);
        }
    }

    public enum Appearance {
        @JsonProperty("flatSnippet")
        FLAT_SNIPPET("flatSnippet"),

        @JsonProperty("imageSnippet")
        IMAGE_SNIPPET("imageSnippet"),

        @JsonProperty("listSnippet")
        LIST_SNIPPET("listSnippet"),

        @JsonProperty("singleSlider")
        SINGLE_SLIDER("singleSlider"),

        @JsonProperty("snippetSliderLarge")
        SNIPPET_SLIDER_LARGE("snippetSliderLarge"),

        @JsonProperty("tileSlider")
        TILE_SLIDER("tileSlider"),

        @JsonProperty("tileSnippet")
        TILE_SNIPPET("tileSnippet");

        public final String mRawValue;

        Appearance(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear search over values(); e.g. from("tileSlider") gives TILE_SLIDER, and an unknown
         * or null string gives null.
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
