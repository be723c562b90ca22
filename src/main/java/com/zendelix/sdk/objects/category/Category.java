/*
 * Immutable category with a title, content type, icon and map stroke color, deserialized by
 * Jackson through Category.Builder. Its fields live in the generic CategoryBaseBuilder, whose
 * self-typed setters let subclasses such as CategoryTree reuse them and still chain their own. The
 * protected constructor accepts any such builder for the same reason.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The category of a content object (e.g. "Hiking trail" of a tour).
 */
@JsonDeserialize(builder = Category.Builder.class)
public class Category extends IdObject {

    private final String mTitle;
    private final OoiType mOoiType;
    private final Icon mIcon;
    private final String mStrokeColor;

    /**
     * Protected and typed on the wildcard base builder so a subclass constructor can pass its own
     * builder and get these four fields filled; the builder's private fields are readable here
     * because both classes are nested in Category.
     */
    protected Category(CategoryBaseBuilder<?, ?> builder) {
        super(builder);
        mTitle = builder.mTitle;
        mOoiType = builder.mOoiType;
        mIcon = builder.mIcon;
        mStrokeColor = builder.mStrokeColor;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    /**
     * The content type the category belongs to.
     */
    @JsonProperty("ooiType")
    public OoiType getOoiType() {
        return mOoiType;
    }

    @JsonProperty("icon")
    public Icon getIcon() {
        return mIcon;
    }

    /**
     * The color of the category's lines on the map (e.g. "#cc3300").
     */
    @JsonProperty("strokeColor")
    public String getStrokeColor() {
        return mStrokeColor;
    }

    /**
     * A category needs an id and a title.
     */
    @Override
    public boolean isValid() {
        // hasId() comes from IdObject; an empty title string still passes, and only a null title
        // fails.
        return hasId() && mTitle != null;
    }

    /**
     * Returns the base type with wildcards, so a caller's chain ends in build() yielding some
     * Category; CategoryTree hides this with a builder() that returns its concrete Builder.
     */
    public static CategoryBaseBuilder<?, ? extends Category> builder() {
        return new Builder();
    }

    public CategoryBaseBuilder<?, ? extends Category> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends CategoryBaseBuilder<Builder, Category> {

        public Builder() {
        }

        public Builder(Category value) {
            super(value);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Category build() {
            return new Category(this);
        }
    }

    /**
     * T is the concrete builder that every setter returns through self(), and V the type build()
     * produces; subclasses fix both, as Builder does with <Builder, Category>.
     */
    public abstract static class CategoryBaseBuilder<T extends CategoryBaseBuilder<T, V>, V extends Category>
            extends IdObject.BaseBuilder<T, V> {

        private String mTitle;
        private OoiType mOoiType;
        private Icon mIcon;
        private String mStrokeColor;

        protected CategoryBaseBuilder() {
        }

        protected CategoryBaseBuilder(Category value) {
            super(value);
            mTitle = value.mTitle;
            mOoiType = value.mOoiType;
            mIcon = value.mIcon;
            mStrokeColor = value.mStrokeColor;
        }

        @JsonProperty("title")
        public T title(String value) {
            mTitle = value;
            return self();
        }

        @JsonProperty("ooiType")
        public T ooiType(OoiType value) {
            mOoiType = value;
            return self();
        }

        @JsonProperty("icon")
        public T icon(Icon value) {
            mIcon = value;
            return self();
        }

        @JsonProperty("strokeColor")
        public T strokeColor(String value) {
            mStrokeColor = value;
            return self();
        }

        @Override
        public abstract V build();
    }
}
