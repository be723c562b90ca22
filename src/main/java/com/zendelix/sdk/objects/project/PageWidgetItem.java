/*
 * Base of every page widget. Jackson reads the JSON "type" to choose the subclass, and each
 * subclass builds itself through a builder derived from BaseBuilder. The subclass constructor
 * passes its fixed Type up here together with the shared title and HTML text. apply() lets callers
 * process a widget by its concrete class without instanceof checks, so a new widget kind needs a
 * subtype entry, a Type constant and a PageWidgetItemAction overload.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.IdObject;

/**
 * One widget of a project page (a text, a list of contents, a teaser ...), told apart by its "type".
 * Widgets of unknown types are read as null and left out.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
        defaultImpl = NoClass.class)
@JsonSubTypes({
        // Each name here must equal the @JsonProperty of the matching Type constant, since the
        // same "type" value both picks the subclass and is passed as a Type to the builder's type
        // setter.
        @JsonSubTypes.Type(name = "text", value = PageWidgetTextItem.class),
        @JsonSubTypes.Type(name = "image", value = PageWidgetImageItem.class),
        @JsonSubTypes.Type(name = "datalist", value = PageWidgetDatalistItem.class),
        @JsonSubTypes.Type(name = "gallery", value = PageWidgetGalleryItem.class),
        @JsonSubTypes.Type(name = "teaser", value = PageWidgetTeaserItem.class),
        @JsonSubTypes.Type(name = "map", value = PageWidgetMapItem.class),
        @JsonSubTypes.Type(name = "divider", value = PageWidgetDividerItem.class),
        @JsonSubTypes.Type(name = "button", value = PageWidgetButtonItem.class)
})
public abstract class PageWidgetItem extends IdObject {

    public enum Type {
        @JsonProperty("text") TEXT,
        @JsonProperty("image") IMAGE,
        @JsonProperty("datalist") DATALIST,
        @JsonProperty("gallery") GALLERY,
        @JsonProperty("teaser") TEASER,
        @JsonProperty("map") MAP,
        @JsonProperty("divider") DIVIDER,
        @JsonProperty("button") BUTTON
    }

    private final Type mType;
    private final String mTitle;
    private final String mHtmlText;

    // Takes the type from the subclass rather than the builder, so the stored type always matches
    // the concrete class. Title and HTML text come from the shared builder fields and may be null.
    protected PageWidgetItem(BaseBuilder<?, ?> builder, Type type) {
        super(builder);
        mType = type;
        mTitle = builder.mTitle;
        mHtmlText = builder.mHtmlText;
    }

    @JsonProperty("type")
    public Type getType() {
        return mType;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("htmlText")
    public String getHtmlText() {
        return mHtmlText;
    }

    /**
     * Widgets need no id.
     */
    @Override
    public boolean isValid() {
        // Replaces the parent check without calling super, so only the type decides. Each subclass
        // shown passes a non-null constant, which makes this true for them.
        return mType != null;
    }

    /**
     * Calls the action's handle method for this widget's class.
     */
    public abstract void apply(PageWidgetItemAction action);

    // Self-typed builder: T is the concrete builder, so title() and htmlText() return it through
    // self() and chains keep the subclass setters; V is the widget it builds.
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends PageWidgetItem> extends IdObject.BaseBuilder<T, V> {

        private String mTitle;
        private String mHtmlText;

        /**
         * The type comes from the class; the JSON "type" only picks the class.
         */
        @JsonProperty("type")
        public T type(Type type) {
            return self();
        }

        @JsonProperty("title")
        public T title(String value) {
            mTitle = value;
            return self();
        }

        @JsonProperty("htmlText")
        public T htmlText(String value) {
            mHtmlText = value;
            return self();
        }
    }
}
