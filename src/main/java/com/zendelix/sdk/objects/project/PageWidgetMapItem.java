/*
 * Holds a map widget that lists the content object ids to place on a map, plus the base widget's
 * id, title and HTML text. Jackson builds it through the nested Builder with the type fixed to
 * MAP, and apply() routes it to the map overload of a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.List;

/**
 * A map of content objects (by id); the widget's id is the object the map shows.
 */
@JsonDeserialize(builder = PageWidgetMapItem.Builder.class)
public class PageWidgetMapItem extends PageWidgetItem {

    private final List<IdObject> mDataIds;

    private PageWidgetMapItem(Builder builder) {
        super(builder, Type.MAP);
        // A null or missing dataIds becomes an empty list. A list that is given is kept as the
        // same instance the builder held.
        mDataIds = builder.mDataIds != null ? builder.mDataIds : Collections.emptyList();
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

    public static final class Builder extends BaseBuilder<Builder, PageWidgetMapItem> {

        private List<IdObject> mDataIds;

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
        public PageWidgetMapItem build() {
            return new PageWidgetMapItem(this);
        }
    }
}
