/*
 * Turns a MapSelector into the rows of the map selection dialog and writes the user's picks back
 * to storage. setModel rebuilds the whole list on each call, in section order base maps, styles,
 * activity layers and additional layers, and works out which rows start selected from the model's
 * current SelectedMap. Taps reach applySelection through the bind listener set in the constructor.
 * Locked rows are handed to the Listener, and unlocked ones are saved through MapLayerStore, after
 * which the list is rebuilt from the model. getItemViewType and createViewHolder share ItemType
 * ids, so each row gets the matching holder.
 */
package com.zendelix.showcase.map.selection;

import android.content.Context;
import android.view.ViewGroup;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.adapter.BaseAdapter;
import com.zendelix.showcase.framework.adapter.BaseViewHolder;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.map.layers.MapLayerStore;
import com.zendelix.showcase.map.layers.MapSelector;
import com.zendelix.showcase.map.layers.SelectedMap;
import com.zendelix.showcase.map.selection.MapSelectionItem.ItemType;
import com.zendelix.showcase.purchase.BillingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapSelectionAdapter extends BaseAdapter<MapSelectionItem> {




    /**
     * Callbacks to the host: the three access callbacks fire when a locked row is tapped, and
     * onSelectionChanged fires after an unlocked row was saved. This adapter only ever passes
     * false to onSelectionChanged.
     */
    public interface Listener {
        void onSelectionChanged(boolean value);

        void onAccessLevelSelected(int i);

        void onPayFeatureSelected(PayFeature payFeature);

        void onInfoIdSelected(String infoId);
    }

    /**
     * Host dialog, passed on to every row holder except headers, and the source of the Glide
     * requests and the context.
     */
    private final BaseDialogFragment dialog;
    private final GlideRequests requests;
    private final BillingManager proChecker;
    /**
     * Read in setModel, so that overlays that are not changeable are listed only when isPro() is
     * true.
     */
    private AppConfig app;
    /**
     * Last model given to setModel; applySelection dereferences it to rebuild the list and look up
     * maps, so setModel must run before any row callback.
     */
    private MapSelector model;

    /**
     * Create an adapter which handles all map selection related calls.
     *
     * @param dialog   the dialog using this adapter.
     * @param proChecker used to check for pro features.
     * @param listener interface to notify the selection changes.
     */
    MapSelectionAdapter(final BaseDialogFragment dialog, final BillingManager proChecker, final Listener listener) {
        super(dialog.getContext());
        this.dialog = dialog;
        // Glide requests tied to the dialog, shared by the holders to load row icons.
        this.requests = OAGlide.with(dialog);
        this.proChecker = proChecker;
        this.app = OAApplication.getAppConfig(dialog.getContext());
        // Row callbacks from the base adapter are routed to applySelection together with this
        // listener.
        setBindListener(createListener(listener));
    }

    /**
     * Set the model to show.
     *
     * @param model The model with the supplied map.
     */
    public void setModel(final MapSelector model) {
        this.model = model;

        // allItems holds the rows in display order, and selectedItems holds the subset matching
        // the current selection; setItems receives both at the end.
        List<MapSelectionItem> allItems = new ArrayList<>();
        List<MapSelectionItem> selectedItems = new ArrayList<>();

        // Null when the model has no current map; then only the base map section is built, because
        // the styles and both layer sections are all read from the selected map.
        final SelectedMap selectedMap = model.createSelectedMap(getContext());

        allItems.add(new HeaderItem(R.string.map));

        for(BaseMap map : model.getMaps()){
            BaseMapItem item = new BaseMapItem(model, map);
            int proFeature = map.getProFeature();
            item.setEnabled(true);
            // Base maps are unlocked through canAccess with both the pro level and the pay
            // feature, whereas styles and layers check only hasMembershipLevel.
            item.setActive(model.canAccess(proFeature, map.getPayFeature()));
            allItems.add(item);
            // A map row is preselected when its name equals the current map's name.
            if(selectedMap != null && map.getName().equals(selectedMap.getMap().getName())) {
                selectedItems.add(item);
            }
        }

        // Only show styles if there is more than one option
        if (selectedMap != null) {

            // Style rows go into temporary lists first, because the section is kept only once the
            // number of styles is known.
            List<MapSelectionItem> tempStyleItems = new ArrayList<>();
            List<MapSelectionItem> tempSelectedStyleItems = new ArrayList<>();

            for (final BaseMapStyle style : selectedMap.getMap().getStyles()) {
                String title = style.getTitle();
                String subtitle = style.getSubtitle();
                String helpKey = style.getHelpKey();
                String iconUrl = style.getIconUrl();
                int proFeature = style.getProFeature();

                StyleItem item = new StyleItem(style.getStyleName().mRawValue, title, subtitle, helpKey, iconUrl, proFeature);
                item.setEnabled(true);
                item.setActive(model.hasMembershipLevel(proFeature));
                tempStyleItems.add(item);
                // Style names are compared with ==, so the preselected row is the one whose name
                // is the identical object to the current style name.
                if(selectedMap.getStyleName() == style.getStyleName()) {
                    tempSelectedStyleItems.add(item);
                }
            }

            // Example: a map with one style adds no header and no row, and that style is not
            // marked selected either; a map with three styles adds the header and all three rows.
            if (tempStyleItems.size() > 1) {
                allItems.add(new HeaderItem(R.string.map_mcp_style));
                allItems.addAll(tempStyleItems);
                selectedItems.addAll(tempSelectedStyleItems);
            }
        }

        List<MapSelectionItem> tempLayerItems = new ArrayList<>();
        List<MapSelectionItem> tempSelectedLayerItems = new ArrayList<>();

        if (selectedMap != null) {
            for (final BaseMapOverlay overlay : selectedMap.getMap().getOverlays()) {
                // This pass takes only activity overlays and the second pass below takes the rest,
                // so each overlay lands in at most one section.
                if (overlay.isActivity()) {
                    if (overlay.isAvailableOnMapStyle(selectedMap.getStyleName())) {
                        // An overlay is listed only if it is available on the current style and is
                        // either changeable or the app config reports pro.
                        if(overlay.isChangeable() || app.isPro()) {
                            String title = overlay.getTitle();
                            String subtitle = overlay.getSubtitle();
                            String helpKey = overlay.getHelpKey();
                            String iconUrl = overlay.getIconUrl();
                            int proFeature = overlay.getProFeature();
                            ActivityLayerItem item = new ActivityLayerItem(overlay.getOverlayName().mRawValue, title, subtitle, helpKey, iconUrl, proFeature);
                            item.setEnabled(true);
                            item.setActive(model.hasMembershipLevel(proFeature));
                            tempLayerItems.add(item);
                            // A layer row starts selected when its overlay is in the current
                            // selection's overlay list.
                            if(selectedMap.getOverlays().contains(overlay)) {
                                tempSelectedLayerItems.add(item);
                            }

                        }

                    }
                }
            }
        }

        // The layers header is added only when at least one activity overlay passed the filters.
        if (!tempLayerItems.isEmpty()) {
            allItems.add(new HeaderItem(R.string.map_selection_section_title_layers));
            allItems.addAll(tempLayerItems);
            selectedItems.addAll(tempSelectedLayerItems);
        }

        List<MapSelectionItem> tempAdditionalItems = new ArrayList<>();
        List<MapSelectionItem> tempAdditionalSelectedItems = new ArrayList<>();

        if (selectedMap != null) {

            for (final BaseMapOverlay overlay : selectedMap.getMap().getOverlays()) {

                if (!overlay.isActivity()) {
                    if (overlay.isAvailableOnMapStyle(selectedMap.getStyleName())) {
                        if(overlay.isChangeable() || app.isPro()) {
                            // The buddy beacon overlay is matched by name() and is skipped when
                            // the boolean resource buddy_beacon__enabled is false.
                            if (overlay.getOverlayName().name().equals(BaseMapOverlay.Name.BUDDY_BEACON.name())) {
                                if (!getContext().getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                                    continue;
                                }
                            }


                            String title = overlay.getTitle();
                            String subtitle = overlay.getSubtitle();
                            String helpKey = overlay.getHelpKey();
                            String iconUrl = overlay.getIconUrl();
                            int proFeature = overlay.getProFeature();
                            AdditionalLayerItem item = new AdditionalLayerItem(overlay.getOverlayName().mRawValue, title, subtitle, helpKey, iconUrl, proFeature);
                            item.setEnabled(true);
                            item.setActive(model.hasMembershipLevel(proFeature));
                            tempAdditionalItems.add(item);
                            if (selectedMap.getOverlays().contains(overlay)) {
                                tempAdditionalSelectedItems.add(item);
                            }
                        }
                    }
                }
            }
        }

        if (!tempAdditionalItems.isEmpty()) {
            allItems.add(new HeaderItem(R.string.map_selection_section_title_additional_layers));
            allItems.addAll(tempAdditionalItems);
            selectedItems.addAll(tempAdditionalSelectedItems);
        }




        // Update the items shown.
        setItems(allItems, selectedItems);
    }

    @Override
    public int getItemViewType(final int position) {
        // The view type is the row's ItemType id, which createViewHolder and the two checks below
        // turn back into an ItemType with fromId.
        return getItems().get(position).getType().getId();
    }


    @Override
    protected boolean isSelectable(final int position) {
        // Every row except headers is selectable.
        return MapSelectionItem.ItemType.fromId(getItemViewType(position)).isSelectable();
    }

    @Override
    protected boolean isAdditionalLayer(final int position) {
        // Only additional layer rows answer true.
        return MapSelectionItem.ItemType.fromId(getItemViewType(position)).isAdditionalLayer();
    }

    @Override
    protected BaseViewHolder<MapSelectionItem> createViewHolder(final Context context, final ViewGroup viewGroup, final int viewType) {

        // viewType comes from getItemViewType, so it is normally one of the five ItemType ids.
        ItemType itemType = ItemType.fromId(viewType);

        switch (itemType) {
            case HEADER:
                return HeaderItem.create(context, requests, viewGroup);
            case BASE_MAP:
                return BaseMapItem.create(context, requests, viewGroup, dialog, proChecker);
            case STYLE:
                return StyleItem.create(context, requests, viewGroup, dialog, proChecker);
            case ACTIVITY_LAYER:
                return ActivityLayerItem.create(context, requests, viewGroup, dialog, proChecker);
            case ADDITIONAL_LAYER:
                return AdditionalLayerItem.create(context, requests, viewGroup, dialog, proChecker);
        }

        return null;
    }


    private BindListener<MapSelectionItem> createListener(final Listener listener) {
        // Adapts the base adapter's (item, selected) callback to applySelection and captures the
        // listener.
        return (item, selected) -> applySelection(listener, item, selected );

    }

    /**
     * Handles a row toggle where value is the new selected state. Locked rows are never saved,
     * while unlocked rows update MapLayerStore before the list is rebuilt.
     */
    private void applySelection(final Listener listener, final MapSelectionItem selected, final boolean value) {




        // A locked row reports its pay feature if it has one. Otherwise it reports its info page
        // when it has an info id and a level above 0, and its access level in every other case.
        // Example: a style with a help key and level 2 triggers onInfoIdSelected, and with level 0
        // it triggers onAccessLevelSelected(0).
        if(!selected.isActive()){
            if(selected.getPayFeature() != null){
                if(listener != null) {
                    listener.onPayFeatureSelected(selected.getPayFeature());
                }
            }else {
                if(listener != null) {
                     if(selected.getInfoId() != null && selected.getAccessLevel() > 0) {
                         listener.onInfoIdSelected(selected.getInfoId());
                     }else {
                         listener.onAccessLevelSelected(selected.getAccessLevel());
                     }
                }
            }
            // Nothing was saved for the locked row, so rebuilding resets the rows' selection to
            // the model's current selection.
            setModel(model);
            return;
        }



        final ItemType itemType = selected.getType();
        final MapLayerStore mapStore = MapLayerStore.getInstance(getContext());
        // Read fresh on every call, so the overlay edits below start from the current selection
        // rather than from the one at build time.
        final SelectedMap selectedMap = model.createSelectedMap(getContext());

        switch (itemType)
        {
            case BASE_MAP:
                // Only selecting a map stores it; a deselect callback on a map row changes
                // nothing.
                if(value && selected.getKey() != null) {
                    BaseMap baseMap = model.findMapByName(selected.getKey());
                    if(baseMap != null) {
                        mapStore.saveBaseMap(baseMap);
                    }
                }
                break;

            case STYLE:
                // Like maps, styles are saved only on select; the key holds the style's raw name
                // and is turned back with BaseMapStyle.Name.from.
                if(value && selectedMap != null) {
                    final BaseMap baseMap = selectedMap.getMap();
                    final BaseMapStyle style = baseMap.getStyleWithName(BaseMapStyle.Name.from(selected.getKey()));
                    mapStore.saveStyle(baseMap, style);
                }
                break;

            case ADDITIONAL_LAYER:
                if(selectedMap != null) {
                    final BaseMap baseMap = selectedMap.getMap();
                    final BaseMapOverlay changedOverlay = baseMap.getOverlayWithName(BaseMapOverlay.Name.from(selected.getKey()));
                    // Edits a copy of the current overlays and saves the whole list together with
                    // the current style.
                    List<BaseMapOverlay> newOverlays = CollectionUtils.safeCopy(selectedMap.getOverlays());

                    // When the key matches no overlay on this map, the stored overlays stay
                    // untouched.
                    if(changedOverlay != null) {
                        if (value) {
                            newOverlays.add(changedOverlay);
                        } else {
                            newOverlays.remove(changedOverlay);
                        }


                        mapStore.saveOverlays(baseMap, selectedMap.getStyle(), newOverlays);
                    }
                }
                break;

            case ACTIVITY_LAYER:

                if(selectedMap != null) {

                    final BaseMap baseMap = selectedMap.getMap();
                    final BaseMapOverlay changedOverlay = baseMap.getOverlayWithName(BaseMapOverlay.Name.from(selected.getKey()));
                    List<BaseMapOverlay> newOverlays = CollectionUtils.safeCopy(selectedMap.getOverlays());

                    // Activity layers exclude each other: selecting one first removes every
                    // activity overlay from the copy. Example: with current overlays [activity A,
                    // additional X], selecting activity B saves [X, B].
                    if (value) {
                        // Remove all other activity layers.

                        Iterator<BaseMapOverlay> iterator = newOverlays.iterator();
                        while (iterator.hasNext()) {
                            BaseMapOverlay overlay = iterator.next();

                            if (overlay.isActivity()) {
                                iterator.remove();
                            }
                        }

                        if(changedOverlay != null) {
                            newOverlays.add(changedOverlay);
                        }
                    } else {
                        // Deselecting removes only the tapped overlay; unlike the additional
                        // branch, the list is saved even when the key found no overlay.
                        newOverlays.remove(changedOverlay);
                    }

                    mapStore.saveOverlays(baseMap, selectedMap.getStyle(), newOverlays);
                }

                break;
        }


        // For every row type except headers, the listener is told and the list is rebuilt, so the
        // style and layer sections follow the newly saved selection. With a null listener, no
        // rebuild happens.
        switch (itemType)
        {
            case BASE_MAP:
            case STYLE:
            case ACTIVITY_LAYER:
            case ADDITIONAL_LAYER:
                if(listener != null) {
                    listener.onSelectionChanged(false);
                    setModel(model);
                }
                break;
            case HEADER:

                break;
        }
    }


}
