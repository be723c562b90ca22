/*
 * Immutable reference to another ooi, carrying its title, type, category and point alongside what
 * IdObject holds. Jackson builds it through the Builder's annotated setters, and the private
 * constructor hands the builder to IdObject before reading the four local fields. newBuilder()
 * seeds a Builder from an instance so one field can be changed and a new object built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A reference to another ooi: the "for" of comments, conditions and tasks.
 */
@JsonDeserialize(builder = RelatedOoi.Builder.class)
public class RelatedOoi extends IdObject {

    private final String mTitle;
    private final OoiType mType;
    private final Category mCategory;
    private final ApiLocation mPoint;

    public String getTitle() {
        return mTitle;
    }

    public OoiType getType() {
        return mType;
    }

    public Category getCategory() {
        return mCategory;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * A reference needs the id of the ooi it names.
     */
    @Override
    public boolean isValid() {
        // Title, type, category and point play no part here. A reference with only an id passes,
        // and one with everything but an id fails.
        return hasId();
    }

    private RelatedOoi(Builder builder) {
        // Must stay first, as Java requires; it lets IdObject read its own part from the same
        // builder before the local fields are set.
        super(builder);
        mTitle = builder.mTitle;
        mType = builder.mType;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, RelatedOoi> {

        private String mTitle;
        private OoiType mType;
        private Category mCategory;
        private ApiLocation mPoint;

        public Builder() {
        }

        public Builder(RelatedOoi value) {
            // Lets the base builder take IdObject's part, then copies the four local references;
            // the referenced title, type, category and point objects are shared with the source
            // instance.
            super(value);
            mTitle = value.mTitle;
            mType = value.mType;
            mCategory = value.mCategory;
            mPoint = value.mPoint;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(OoiType value) {
            mType = value;
            return this;
        }

        @JsonProperty("category")
        public Builder category(Category value) {
            mCategory = value;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RelatedOoi build() {
            return new RelatedOoi(this);
        }
    }
}
