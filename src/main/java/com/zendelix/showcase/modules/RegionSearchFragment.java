/*
 * Shows a single-line search field over a list of server suggestions, refreshed on every edit and
 * limited to the suggestion types given at creation; a tapped row goes to the parent fragment.
 * newInstance stores the query's types by enum name, along with the hint and focus flag, in the
 * arguments, and onCreateView rebuilds the query from them. suggest records the latest text so
 * that only the answer for that text refills the suggestions list and the adapter, which are kept
 * index-aligned. onDestroyView clears the adapter so that answers arriving later are dropped.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A search field with the server's suggestions for it (of the query's types); the picked suggestion goes to the
 * parent fragment, a {@link RegionSearchListener}.
 */
public class RegionSearchFragment extends BaseFragment {

  /**
   * The parent receives the picked suggestion through the overload matching its subclass; a
   * suggestion of any other subclass reaches none of them.
   */
  public interface RegionSearchListener {
    void onSuggestionSelected(RegionSearchFragment fragment, OoiSuggestion suggestion);

    void onSuggestionSelected(RegionSearchFragment fragment, CoordinateSuggestion suggestion);

    void onSuggestionSelected(RegionSearchFragment fragment, LocationSuggestion suggestion);
  }

  /**
   * Built in onCreateView from the "types" argument; each suggest call copies it with newBuilder
   * and adds the typed text.
   */
  private SuggestQuery query;
  /**
   * Kept in step with the adapter: index i holds the suggestion whose title is row i, so a clicked
   * position maps back to it.
   */
  private final List<Suggestion> suggestions = new ArrayList<>();
  private ArrayAdapter<String> adapter;
  /**
   * Text of the most recent edit; an answer for any other text is ignored.
   */
  private String latestText;

  public static RegionSearchFragment newInstance(@NonNull SuggestQuery query, @Nullable String hint, boolean focus) {
    final Bundle args = new Bundle();
    final ArrayList<String> types = new ArrayList<>();
    // Only the type names go into the bundle; onCreateView maps them back with valueOf.
    for (Suggestion.Type type : query.getTypes()) {
      types.add(type.name());
    }
    args.putStringArrayList("types", types);
    args.putString("hint", hint);
    args.putBoolean("focus", focus);
    final RegionSearchFragment fragment = new RegionSearchFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final List<Suggestion.Type> types = new ArrayList<>();
    for (String type : requireArguments().getStringArrayList("types")) {
      types.add(Suggestion.Type.valueOf(type));
    }
    // Only the types make the round trip, so any other setting of the query passed to newInstance
    // is not carried over.
    query = SuggestQuery.builder().types(types.toArray(new Suggestion.Type[0])).build();

    final LinearLayout root = new LinearLayout(requireContext());
    root.setOrientation(LinearLayout.VERTICAL);
    // Opaque white and clickable, so touches on empty areas of this layer are not passed to views
    // beneath it.
    root.setBackgroundColor(0xFFFFFFFF);
    root.setClickable(true);
    final EditText search = new EditText(requireContext());
    search.setHint(requireArguments().getString("hint"));
    search.setSingleLine(true);
    root.addView(search);
    final ListView list = new ListView(requireContext());
    adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
    list.setAdapter(adapter);
    // The click position indexes suggestions directly, which holds because both lists are refilled
    // together.
    list.setOnItemClickListener((parent, view, position, id) -> onPicked(suggestions.get(position)));
    root.addView(list);
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Every edit starts a request, including one that empties the field; the empty text is
        // sent as the query like any other.
        suggest(s.toString());
      }
    });
    if (requireArguments().getBoolean("focus")) {
      search.requestFocus();
    }
    return root;
  }

  private void suggest(String text) {
    latestText = text;
    new OAX(requireContext()).search().suggest(query.newBuilder().query(text).build()).async(result -> {
      // Example: typing "ab" and then "abc" sends two requests; if the "ab" answer arrives last,
      // its text no longer equals latestText and it is dropped. A null adapter means the view is
      // gone.
      if (adapter == null || !text.equals(latestText)) {
        return;
      }
      suggestions.clear();
      adapter.clear();
      // A null result leaves both lists empty instead of keeping the previous rows.
      if (result != null) {
        for (Suggestion suggestion : result) {
          suggestions.add(suggestion);
          adapter.add(suggestion.getTitle());
        }
      }
    });
  }

  private void onPicked(Suggestion suggestion) {
    // Without a listening parent, the tap does nothing.
    if (!(getParentFragment() instanceof RegionSearchListener)) {
      return;
    }
    final RegionSearchListener listener = (RegionSearchListener) getParentFragment();
    if (suggestion instanceof OoiSuggestion) {
      listener.onSuggestionSelected(this, (OoiSuggestion) suggestion);
    } else if (suggestion instanceof CoordinateSuggestion) {
      listener.onSuggestionSelected(this, (CoordinateSuggestion) suggestion);
    } else if (suggestion instanceof LocationSuggestion) {
      listener.onSuggestionSelected(this, (LocationSuggestion) suggestion);
    }
  }

  @Override
  public void onDestroyView() {
    // Cleared before super, so an answer arriving after the view is destroyed sees null and
    // returns early.
    adapter = null;
    super.onDestroyView();
  }
}
