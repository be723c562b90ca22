/*
 * A page widget item that draws a divider with a named icon; the constructor fixes the kind as
 * Type.DIVIDER, and apply() hands the item to a PageWidgetItemAction. Icon is a small value
 * holding only the icon name, which Jackson builds through its @JsonCreator constructor from an
 * object with a name key.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A divider with an icon.
 */
@JsonDeserialize(builder = PageWidgetDividerItem.Builder.class)
public class PageWidgetDividerItem extends PageWidgetItem {

    private final Icon mIcon;

    private PageWidgetDividerItem(Builder builder) {
        // Passes Type.DIVIDER to the superclass, so the kind comes from this class and not from
        // builder data.
        super(builder, Type.DIVIDER);
        mIcon = builder.mIcon;
    }

    @JsonProperty("icon")
    public Icon getIcon() {
        return mIcon;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PageWidgetDividerItem> {

        private Icon mIcon;

        @JsonProperty("icon")
        public Builder icon(Icon value) {
            mIcon = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PageWidgetDividerItem build() {
            return new PageWidgetDividerItem(this);
        }
    }

    /**
     * An icon of the icon font, by name.
     */
    public static class Icon {

        private final String mName;

        @com.fasterxml.jackson.annotation.JsonCreator
        public Icon(@JsonProperty("name") String name) {
            mName = name;
        }

        @JsonProperty("name")
        public String getName() {
            return mName;
        }
    }
}
