/*
 * Holds an image widget: an Image object plus the id, title and HTML text of the base widget.
 * Jackson builds it through the nested Builder with the type fixed to IMAGE, and apply() hands it
 * to the image overload of a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * An image with a title and a text.
 */
@JsonDeserialize(builder = PageWidgetImageItem.Builder.class)
public class PageWidgetImageItem extends PageWidgetItem {

    private final Image mImage;

    private PageWidgetImageItem(Builder builder) {
        super(builder, Type.IMAGE);
        // Null when the JSON has no image field; unlike the list fields of other widgets it gets
        // no default.
        mImage = builder.mImage;
    }

    @JsonProperty("image")
    public Image getImage() {
        return mImage;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PageWidgetImageItem> {

        private Image mImage;

        @JsonProperty("image")
        public Builder image(Image value) {
            mImage = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PageWidgetImageItem build() {
            return new PageWidgetImageItem(this);
        }
    }
}
