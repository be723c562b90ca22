/*
 * Edits a list of favourite regions with a chosen-regions list, a search field and a results list.
 * The ids come in through the "region_ids" argument. onCreateView loads their snippets once,
 * guarded by initialLoaded, and a later view rebuild reuses the loaded list. Submitting the search
 * runs a region suggestion query whose OoiSuggestion hits fill found and foundAdapter in step. A
 * tapped hit is loaded by id and appended, and a tapped chosen region is removed. onChanged
 * redraws, writes the ids back into the arguments and notifies the parent Listener.
 */
package com.zendelix.showcase.community.userprofile.edit.selection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The favourite regions: the chosen ones (a tap removes one) and a search for more (a tap adds one); each change
 * hands the chosen regions to the parent fragment, a {@link Listener}.
 */
public class RegionSelectionFragment extends BaseFragment {

    public interface Listener {
        void onRegionsSelected(RegionSelectionFragment fragment, List<OoiSnippet> regions);
    }

    /**
     * Chosen regions in display order; position i of selectedAdapter shows selected.get(i), which
     * the remove-on-tap depends on.
     */
    private final List<OoiSnippet> selected = new ArrayList<>();
    /**
     * Parallel to foundAdapter: position i of the results list is found.get(i).
     */
    private final List<OoiSuggestion> found = new ArrayList<>();
    /**
     * Set by the first successful load of the argument ids and kept across view rebuilds, so those
     * snippets are not loaded and appended a second time.
     */
    private boolean initialLoaded;
    private ArrayAdapter<String> selectedAdapter;
    private ArrayAdapter<String> foundAdapter;
    /**
     * Text of the newest search; a callback compares its own text against it to drop results of
     * older searches.
     */
    private String latestText;
    private OAX oax;

    public static RegionSelectionFragment newInstance(List<String> regionIds) {
        final Bundle args = new Bundle();
        args.putStringArrayList("region_ids", new ArrayList<>(regionIds));
        final RegionSelectionFragment fragment = new RegionSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        oax = new OAX(requireContext());
        final LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        // A clickable root consumes touches on its empty areas, so they are not passed to views
        // behind it.
        root.setClickable(true);
        selectedAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        final ListView selectedList = new ListView(requireContext());
        selectedList.setAdapter(selectedAdapter);
        // The position indexes selected directly, because showSelected adds titles in the same
        // order.
        selectedList.setOnItemClickListener((parent, view, position, id) -> {
            selected.remove(position);
            onChanged();
        });
        final EditText search = new EditText(requireContext());
        search.setHint(R.string.region_search_placeholder);
        search.setSingleLine(true);
        // Only the editor action, such as the keyboard's search or done key, starts a search;
        // returning true marks it as handled.
        search.setOnEditorActionListener((view, actionId, event) -> {
            search(view.getText().toString());
            return true;
        });
        foundAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        final ListView foundList = new ListView(requireContext());
        foundList.setAdapter(foundAdapter);
        // add ignores an id that is already chosen.
        foundList.setOnItemClickListener((parent, view, position, id) -> add(found.get(position).getId()));
        // Height 0 with weight 1 on both lists makes them split the height left over after the
        // search field equally.
        root.addView(selectedList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(search);
        root.addView(foundList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // After a view rebuild the snippets are already in selected, so only the adapter is
        // refilled.
        if (initialLoaded) {
            showSelected();
        } else {
            oax.contents().loadRegionSnippets(requireArguments().getStringArrayList("region_ids")).async(regions -> {
                // A null adapter means the view was destroyed; initialLoaded is checked again
                // because a request started before a rebuild may answer after the new one.
                if (regions != null && selectedAdapter != null && !initialLoaded) {
                    initialLoaded = true;
                    selected.addAll(regions);
                    showSelected();
                }
            });
        }
        return root;
    }

    private void search(String text) {
        latestText = text;
        // Each callback captures its own text; if searches for "Ti" and then "Tirol" run and "Ti"
        // answers last, "Ti" differs from latestText and those results are dropped.
        oax.search().suggest(SuggestQuery.builder().type(Suggestion.Type.REGION).query(text).build()).async(result -> {
            if (foundAdapter == null || !text.equals(latestText)) {
                return;
            }
            found.clear();
            foundAdapter.clear();
            if (result != null) {
                for (Suggestion suggestion : result) {
                    // Non-OoiSuggestion results are skipped in both lists at once, keeping found
                    // and foundAdapter aligned.
                    if (suggestion instanceof OoiSuggestion) {
                        found.add((OoiSuggestion) suggestion);
                        foundAdapter.add(suggestion.getTitle());
                    }
                }
            }
        });
    }

    private void add(String regionId) {
        for (OoiSnippet region : selected) {
            if (region.getId().equals(regionId)) {
                return;
            }
        }
        // The region's snippet is fetched by id and appended at the end of selected.
        oax.contents().loadRegionSnippets(Collections.singletonList(regionId)).async(regions -> {
            // A null or empty result adds nothing, and a result arriving after the view is gone is
            // dropped.
            if (regions != null && !regions.isEmpty() && selectedAdapter != null) {
                selected.add(regions.get(0));
                onChanged();
            }
        });
    }

    private void showSelected() {
        selectedAdapter.clear();
        for (OoiSnippet region : selected) {
            selectedAdapter.add(region.getTitle());
        }
    }

    private void onChanged() {
        showSelected();
        // The ids go back under "region_ids", the key the initial load reads, so a recreated
        // fragment with initialLoaded false loads the current choice, not the original one.
        requireArguments().putStringArrayList("region_ids", new ArrayList<>(CollectionUtils.asIdList(selected)));
        if (getParentFragment() instanceof Listener) {
            ((Listener) getParentFragment()).onRegionsSelected(this, new ArrayList<>(selected));
        }
    }

    @Override
    public void onDestroyView() {
        // The async callbacks check these adapters for null before touching the lists.
        selectedAdapter = null;
        foundAdapter = null;
        super.onDestroyView();
    }
}
