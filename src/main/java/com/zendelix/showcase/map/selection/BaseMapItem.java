/*
 * Wraps a BaseMap as a selection row that reports ItemType.BASE_MAP. The map's name is the item
 * key and its title the item title, with no subtitle, help key or icon.
 */
package com.zendelix.showcase.map.selection;

import android.content.Context;
import android.view.ViewGroup;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.map.layers.MapSelector;
import com.zendelix.showcase.purchase.BillingManager;

/** A base map of the map configuration; its pay feature (if any) comes from the configuration. */
class BaseMapItem extends MapSelectionItem {

    BaseMapItem(MapSelector model, BaseMap map) {
        super(map.getName(), map.getTitle(), null, null, null, map.getProFeature());
        // Stores whatever the selector's getPayFeature returns for the map's raw pay feature
        // value, not the raw value itself.
        setPayFeature(model.getPayFeature(map.getPayFeature()));
    }

    @Override
    public ItemType getType() {
        return ItemType.BASE_MAP;
    }

    static MapSelectionViewHolder create(Context context, GlideRequests requests, ViewGroup parent, BaseDialogFragment dialog, BillingManager proChecker) {
        return new MapSelectionViewHolder(R.layout.list_item_map_selection, context, requests, parent, dialog, proChecker) { };
    }
}
