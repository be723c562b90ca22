/*
 * A row of the map selection list for an additional overlay. It has the same constructor, layout
 * and holder as ActivityLayerItem and differs only in reporting ItemType.ADDITIONAL_LAYER.
 */
package com.zendelix.showcase.map.selection;

import android.content.Context;
import android.view.ViewGroup;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.purchase.BillingManager;

/** An additional overlay of the selected map (any number). */
class AdditionalLayerItem extends MapSelectionItem {

    AdditionalLayerItem(String key, String title, String subtitle, String helpKey, String iconUrl, int proFeature) {
        super(key, title, subtitle, helpKey, iconUrl, proFeature);
    }

    /**
     * In the shown code, this type is the only thing that tells an additional overlay row apart
     * from an activity overlay row.
     */
    @Override
    public ItemType getType() {
        return ItemType.ADDITIONAL_LAYER;
    }

    static MapSelectionViewHolder create(Context context, GlideRequests requests, ViewGroup parent, BaseDialogFragment dialog, BillingManager proChecker) {
        return new MapSelectionViewHolder(R.layout.list_item_map_selection, context, requests, parent, dialog, proChecker) { };
    }
}
