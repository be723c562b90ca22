/*
 * Category subclass forming a tree: each node holds its child CategoryTree nodes, optional routing
 * settings and map overlay types, all read from JSON through the Builder. The constructor turns
 * the builder's lists into unmodifiable copies and drops null children, so the getters never
 * return null lists and later builder changes do not leak in. Routing and Speed are nested value
 * types: Routing is built by its own Builder, while Jackson creates Speed directly through its
 * annotated constructor.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.MapOverlayType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A category with its sub-categories, as the category picker and the filters show them. Routing
 * categories also say how the tour planner routes them.
 */
@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree extends Category {

    private final List<CategoryTree> mCategories;
    private final Routing mRouting;
    private final List<MapOverlayType> mMapOverlays;

    private CategoryTree(Builder builder) {
        super(builder);
        // Copying into a fresh list detaches the node from the builder's list; for example,
        // children [a, null, b] become [a, b], and a null or absent list becomes empty.
        List<CategoryTree> categories = new ArrayList<>();
        if (builder.mCategories != null) {
            for (CategoryTree category : builder.mCategories) {
                // Entries the validating mapper rejected are null.
                if (category != null) {
                    categories.add(category);
                }
            }
        }
        mCategories = Collections.unmodifiableList(categories);
        mRouting = builder.mRouting;
        // Null overlays give the shared empty list; otherwise the list is copied and wrapped, and
        // any null entries stay, since unlike children they are not filtered.
        mMapOverlays = builder.mMapOverlays != null ? Collections.unmodifiableList(new ArrayList<>(builder.mMapOverlays)) : Collections.emptyList();
    }

    /**
     * The sub-categories; never null.
     */
    @JsonProperty("categories")
    public List<CategoryTree> getCategories() {
        return mCategories;
    }

    @JsonProperty("routing")
    public Routing getRouting() {
        return mRouting;
    }

    /**
     * The map overlays that suit the category (e.g. cycling paths); never null.
     */
    @JsonProperty("mapOverlays")
    public List<MapOverlayType> getMapOverlays() {
        return mMapOverlays;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Overrides Category.newBuilder() with a narrower return type, so the copy keeps the children,
     * routing and overlays.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Adds three fields to those inherited from CategoryBaseBuilder; the inherited setters return
     * this Builder through self(), so all seven chain.
     */
    public static final class Builder extends CategoryBaseBuilder<Builder, CategoryTree> {

        private List<CategoryTree> mCategories;
        private Routing mRouting;
        private List<MapOverlayType> mMapOverlays;

        public Builder() {
        }

        /**
         * Takes the already unmodifiable lists as they are; build() copies them again, so setting
         * new lists here replaces them rather than editing them.
         */
        public Builder(CategoryTree value) {
            super(value);
            mCategories = value.mCategories;
            mRouting = value.mRouting;
            mMapOverlays = value.mMapOverlays;
        }

        @JsonProperty("categories")
        public Builder categories(List<CategoryTree> value) {
            mCategories = value;
            return this;
        }

        @JsonProperty("routing")
        public Builder routing(Routing value) {
            mRouting = value;
            return this;
        }

        @JsonProperty("mapOverlays")
        public Builder mapOverlays(List<MapOverlayType> value) {
            mMapOverlays = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public CategoryTree build() {
            return new CategoryTree(this);
        }
    }

    /**
     * How the tour planner routes a category: the router's profile and category name, and the
     * speeds (km/h) the planner assumes.
     */
    @JsonDeserialize(builder = Routing.Builder.class)
    public static class Routing {

        private final String mCategoryName;
        private final String mRoutingProfile;
        private final Speed mSpeed;

        /**
         * The three values are stored as given, without checks, and any of them may be null.
         */
        private Routing(Builder builder) {
            mCategoryName = builder.mCategoryName;
            mRoutingProfile = builder.mRoutingProfile;
            mSpeed = builder.mSpeed;
        }

        @JsonProperty("categoryName")
        public String getCategoryName() {
            return mCategoryName;
        }

        @JsonProperty("routingProfile")
        public String getRoutingProfile() {
            return mRoutingProfile;
        }

        @JsonProperty("speed")
        public Speed getSpeed() {
            return mSpeed;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            private String mCategoryName;
            private String mRoutingProfile;
            private Speed mSpeed;

            @JsonProperty("categoryName")
            public Builder categoryName(String value) {
                mCategoryName = value;
                return this;
            }

            @JsonProperty("routingProfile")
            public Builder routingProfile(String value) {
                mRoutingProfile = value;
                return this;
            }

            @JsonProperty("speed")
            public Builder speed(Speed value) {
                mSpeed = value;
                return this;
            }

            public Routing build() {
                return new Routing(this);
            }
        }
    }

    /**
     * Speeds in km/h.
     */
    public static class Speed {

        private final double mDefault;
        private final double mMin;
        private final double mMax;

        /**
         * Jackson calls this constructor with the three keys; because the parameters are primitive
         * doubles, a key missing from the JSON arrives as 0.0 by Jackson's default rather than as
         * null.
         */
        @com.fasterxml.jackson.annotation.JsonCreator
        public Speed(@JsonProperty("default") double defaultSpeed, @JsonProperty("min") double min, @JsonProperty("max") double max) {
            // Values are stored as given; no order among min, default and max is checked.
            mDefault = defaultSpeed;
            mMin = min;
            mMax = max;
        }

        @JsonProperty("default")
        public double getDefault() {
            return mDefault;
        }

        @JsonProperty("min")
        public double getMin() {
            return mMin;
        }

        @JsonProperty("max")
        public double getMax() {
            return mMax;
        }
    }
}
