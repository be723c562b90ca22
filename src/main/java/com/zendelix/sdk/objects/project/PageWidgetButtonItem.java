/*
 * A page widget item that shows text with a button leading to a URL; the constructor passes
 * Type.BUTTON as its kind. apply() hands the item to a PageWidgetItemAction, and Jackson builds it
 * through the Builder's buttonText and buttonUrl setters.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A text with a button that opens a link.
 */
@JsonDeserialize(builder = PageWidgetButtonItem.Builder.class)
public class PageWidgetButtonItem extends PageWidgetItem {

    private final String mButtonText;
    private final String mButtonUrl;

    private PageWidgetButtonItem(Builder builder) {
        // Passes Type.BUTTON to the superclass, so the kind is chosen by this class rather than by
        // builder data.
        super(builder, Type.BUTTON);
        mButtonText = builder.mButtonText;
        mButtonUrl = builder.mButtonUrl;
    }

    @JsonProperty("buttonText")
    public String getButtonText() {
        return mButtonText;
    }

    @JsonProperty("buttonUrl")
    public String getButtonUrl() {
        return mButtonUrl;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        // Passes this item, with its static type PageWidgetButtonItem, to the action's handle
        // method, so the action can react to a button item without a type check here.
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PageWidgetButtonItem> {

        private String mButtonText;
        private String mButtonUrl;

        @JsonProperty("buttonText")
        public Builder buttonText(String value) {
            mButtonText = value;
            return this;
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String value) {
            mButtonUrl = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PageWidgetButtonItem build() {
            return new PageWidgetButtonItem(this);
        }
    }
}
