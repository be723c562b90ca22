/*
 * Holds a text widget, which adds nothing to the base widget's id, title and HTML text. Its
 * constructor only fixes the type to TEXT, and apply() routes it to the text overload of a
 * PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A title with a text.
 */
@JsonDeserialize(builder = PageWidgetTextItem.Builder.class)
public class PageWidgetTextItem extends PageWidgetItem {


    private PageWidgetTextItem(Builder builder) {
        super(builder, Type.TEXT);
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PageWidgetTextItem> {


        /**
         * Returns this, so base setters such as title() chain back to this builder type.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PageWidgetTextItem build() {
            return new PageWidgetTextItem(this);
        }
    }
}
