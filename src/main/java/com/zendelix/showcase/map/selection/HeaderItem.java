/*
 * A non-selectable section title row that keeps a string resource id, reports ItemType.HEADER and
 * builds a holder on the header layout that shows that title.
 */
package com.zendelix.showcase.map.selection;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.framework.adapter.BaseViewHolder;

/** A section title of the map selection list (not selectable). */
class HeaderItem extends MapSelectionItem {

    @StringRes
    private final int titleRes;

    HeaderItem(@StringRes int titleRes) {
        super(null);
        this.titleRes = titleRes;
    }

    @Override
    public ItemType getType() {
        return ItemType.HEADER;
    }

    static BaseViewHolder<MapSelectionItem> create(Context context, GlideRequests requests, ViewGroup parent) {
        return new BaseViewHolder<MapSelectionItem>(R.layout.list_item_map_selection_header, context, requests, parent) {
            // Casts the root view to TextView and the item to HeaderItem, so the header layout
            // needs a TextView root and this holder may only be bound to HeaderItems.
            @Override
            public void bindItem(MapSelectionItem item) {
                ((TextView) getItemView()).setText(((HeaderItem) item).titleRes);
            }

            @Override
            public void bindItem(MapSelectionItem item, boolean selected) {
            }
        };
    }
}
