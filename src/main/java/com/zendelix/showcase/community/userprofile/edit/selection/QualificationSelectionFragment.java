/*
 * Shows the platform's outdoor qualifications, grouped by country, as a multiple-choice list, with
 * the ids passed to newInstance ticked. onCreateView builds the ListView and starts the
 * asynchronous load. onLoaded fills the qualifications field and the adapter titles in the same
 * order, so one position indexes both. onChanged reads the checked positions back into
 * qualification objects for the parent. onDestroyView nulls the list, which makes a late load
 * result return early.
 */
package com.zendelix.showcase.community.userprofile.edit.selection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The outdoor qualifications of the platform (by country) to tick; each change hands the ticked ones to the
 * parent fragment, a {@link Listener}.
 */
public class QualificationSelectionFragment extends BaseFragment {

    public interface Listener {
        void onQualificationsSelected(List<OutdoorQualification> qualifications);
    }

    /**
     * Parallel to the adapter's titles: ListView position i shows qualifications.get(i), which
     * onChanged relies on when it maps checked positions back to objects.
     */
    private final List<OutdoorQualification> qualifications = new ArrayList<>();
    private ListView list;

    /**
     * The ids are copied into an ArrayList because putStringArrayList takes that type; onLoaded
     * reads them back to decide which rows start ticked.
     */
    public static QualificationSelectionFragment newInstance(Set<String> selectedIds) {
        final Bundle args = new Bundle();
        args.putStringArrayList("selected_ids", new ArrayList<>(selectedIds));
        final QualificationSelectionFragment fragment = new QualificationSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new ListView(requireContext());
        list.setBackgroundColor(0xFFFFFFFF);
        // Multiple choice makes the ListView keep a checked state per row, which onChanged reads
        // with isItemChecked.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // AbsListView updates the row's checked state before it calls this listener, so onChanged
        // already sees the toggled tick.
        list.setOnItemClickListener((parent, view, position, id) -> onChanged());
        new OAX(requireContext()).platformData().loadOutdoorQualifications().async(this::onLoaded);
        return list;
    }

    private void onLoaded(@Nullable List<OutdoorQualificationCountry> countries) {
        // A null list means the view is gone; a null result leaves the list without rows.
        if (list == null || countries == null) {
            return;
        }
        final List<String> titles = new ArrayList<>();
        for (OutdoorQualificationCountry country : countries) {
            for (OutdoorQualification qualification : country.getQualifications()) {
                qualifications.add(qualification);
                // For a country titled "A" and a qualification titled "B", the row reads "A: B".
                titles.add(country.getTitle() + ": " + qualification.getTitle());
            }
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, titles));
        // Rows whose id is among the passed ids are ticked and all others are explicitly unticked,
        // so the ticks match the argument exactly.
        final List<String> selectedIds = requireArguments().getStringArrayList("selected_ids");
        for (int i = 0; i < qualifications.size(); i++) {
            list.setItemChecked(i, selectedIds.contains(qualifications.get(i).getId()));
        }
    }

    /**
     * Rebuilds the full ticked set in list order on each click, so the parent gets the complete
     * current selection, not a single change.
     */
    private void onChanged() {
        final List<OutdoorQualification> selected = new ArrayList<>();
        for (int i = 0; i < qualifications.size(); i++) {
            if (list.isItemChecked(i)) {
                selected.add(qualifications.get(i));
            }
        }
        // If the parent fragment is not a Listener, the change is not passed on.
        if (getParentFragment() instanceof Listener) {
            ((Listener) getParentFragment()).onQualificationsSelected(selected);
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference is what lets onLoaded drop a result that arrives after the view
        // was destroyed.
        list = null;
        super.onDestroyView();
    }
}
