/*
 * Shows recommended literature and maps for tours and regions. Author texts are shown as
 * header/description views, followed by child snippet-list fragments for the literature ids and
 * the map ids. onCreate copies the ids from the arguments. onActivityCreated sets the loading view
 * to busy and asks the view model for snippets of all ids. applySnippets stores the result and
 * re-applies the detailed OOI, which calls back into handle. handle returns at once until snippets
 * exist, so content appears only after loading. A null result shows the error state, and the
 * reload button asks the view model again. onCreateView must create loadingView before
 * onActivityCreated uses it.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.StringUtils2;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.viewmodel.LiteratureViewModel;
import com.zendelix.showcase.content.snippet.Snippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.VerboseContentUtils;
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView;
import com.zendelix.showcase.framework.DividerConfiguration;
import com.zendelix.showcase.framework.DividerFragment;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiteratureFragment extends OoiDetailFragment implements SnippetListFragment.ItemClickListener {

    /**
     * Both lists must be non-null because they are turned into arrays straight away. Empty lists
     * are stored as empty arrays.
     */
    public static LiteratureFragment newInstance(final Context context,
                                                 final List<String> literatureIds,
                                                 final List<String> mapIds) {
        final Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.literature);
        args.putStringArray("literature_ids", literatureIds.toArray(new String[0]));
        args.putStringArray("maps_ids", mapIds.toArray(new String[0]));

        final LiteratureFragment fragment = new LiteratureFragment();
        fragment.setEnterTransition(TransitionUtils.createSlideTransition(context, Gravity.END));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Applies when either author text is non-empty or when the OOI has any literature or map
     * entries.
     */
    public static boolean isApplicable(OoiDetailed ooi) {
        boolean hasRecommendedTexts = ooi.getTexts() != null &&
                (StringUtils2.isNotEmpty(ooi.getTexts().getRecommendedLiterature()) ||
                        StringUtils2.isNotEmpty(ooi.getTexts().getRecommendedMaps()));
        return hasRecommendedTexts || !VerboseContentUtils.getLiterature(ooi).isEmpty() || !VerboseContentUtils.getMaps(ooi).isEmpty();
    }

    /**
     * Stays null until the first non-null load result; both handle overloads depend on this to
     * stay blank while loading.
     */
    @Nullable
    private List<OoiSnippet> snippets;
    private LoadingStateView loadingView;

    private List<String> literatureIds;
    private List<String> mapIds;
    private LiteratureViewModel literatureViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping the ViewModel to this fragment keeps a single instance across configuration
        // changes of the fragment.
        literatureViewModel = new ViewModelProvider(this).get(LiteratureViewModel.class);
        literatureIds = new ArrayList<>();
        mapIds = new ArrayList<>();
        // Missing arguments or empty arrays leave both id lists empty.
        if (getArguments() != null) {
            String[] literatureArray = getArguments().getStringArray("literature_ids");
            if (literatureArray != null && literatureArray.length > 0) {
                literatureIds.addAll(Arrays.asList(literatureArray));
            }
            String[] mapsArray = getArguments().getStringArray("maps_ids");
            if (mapsArray != null && mapsArray.length > 0) {
                mapIds.addAll(Arrays.asList(mapsArray));
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadingView.setState(LoadingStateView.LoadingState.BUSY);
        // Literature ids come first, then map ids. For example, 2 literature ids and 3 map ids
        // give 5 ids: positions 0–1 are literature and 2–4 are maps.
        List<String> itemIds = new ArrayList<>();
        itemIds.addAll(literatureIds);
        itemIds.addAll(mapIds);
        // Using the view lifecycle owner ties the observer to the current view, so results arrive
        // only while the view exists.
        literatureViewModel.loadSnippets(itemIds).observe(getViewLifecycleOwner(), this::applySnippets);
    }

    /**
     * A null list is treated as a failed load and switches the loading view to the error state. A
     * non-null list, even an empty one, triggers rendering.
     */
    private void applySnippets(@Nullable final List<OoiSnippet> items) {
        if (items != null) {
            snippets = items;
            // Re-applying the detailed OOI sends it back into the matching handle overload, now
            // that snippets is set.
            if (getDetailed() != null) {
                getDetailed().apply(LiteratureFragment.this);
            }
        } else {
            loadingView.setState(LoadingStateView.LoadingState.ERRONEOUS);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Adds 16dp of top padding to the base class's container, which the child fragments are
        // also added to.
        if (rootView != null) {
            final LinearLayout containerView = rootView.findViewById(R.id.linear_layout_container);
            containerView.setPadding(0,
                    DisplayUtils.dpToPxInt(requireContext(), 16.0f),
                    0,
                    0);
        }

        // The loading view is appended after the base content and is given the activity's vertical
        // margin at the top.
        loadingView = new LoadingStateView(getContext());
        loadingView.setPaddingRelative(0,
                (int) getResources().getDimension(R.dimen.activity_vertical_margin),
                0,
                0);
        loadingView.setOnReloadClickListener(this::onReloadClicked);
        addViewWithSize(loadingView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        return rootView;
    }

    /**
     * Switches the view back to busy before the view model reloads, so the error state goes away
     * as soon as the user taps reload.
     */
    private void onReloadClicked(final View v) {
        loadingView.setState(LoadingStateView.LoadingState.BUSY);
        literatureViewModel.reload();
    }

    @Override
    public void handle(final Tour ooi) {
        if (snippets == null) {
            return;
        }

        // Leaves the loading state as soon as snippets are available.
        loadingView.setState(LoadingStateView.LoadingState.IDLE);

        boolean hasRecommended = false;
        if (ooi.getTexts() != null) {
            Texts texts = ooi.getTexts();
            // The map header receives true as its third argument only when the literature header
            // above it has a description.
            HeaderDescriptionView bookRecommendedLiterature = addHeaderDescriptionView(R.string.bookRecommendations_author,
                    texts.getRecommendedLiterature(), false);
            HeaderDescriptionView mapRecommendedLiterature = addHeaderDescriptionView(R.string.mapRecommendations_author,
                    texts.getRecommendedMaps(),
                    bookRecommendedLiterature.hasDescription());

            // Tells whether any author text was shown; this decides whether the first snippet
            // block is given a divider.
            hasRecommended = bookRecommendedLiterature.hasDescription() || mapRecommendedLiterature.hasDescription();
        }

        if (!literatureIds.isEmpty()) {
            Snippet literatureSnippets = getSnippetFragment(R.string.bookRecommendations, "literature_fragment", hasRecommended, literatureIds);
            // The slice follows the order in which the ids were joined in onActivityCreated: the
            // first literatureIds.size() entries.
            final List<OoiSnippet> literature = snippets.subList(0, literatureIds.size());
        }

        if (!mapIds.isEmpty()) {
            // The maps block gets a divider whenever something came before it, whether an author
            // text or the literature block.
            Snippet mapsSnippets = getSnippetFragment(R.string.mapRecommendations, "maps_fragment", hasRecommended || !literatureIds.isEmpty(), mapIds);
            final List<OoiSnippet> maps = snippets.subList(literatureIds.size(), snippets.size());
        }
    }

    /**
     * Behaves the same as the Tour overload: author texts first, then literature and map blocks.
     */
    @Override
    public void handle(final Region ooi) {
        if (snippets == null) {
            return;
        }

        loadingView.setState(LoadingStateView.LoadingState.IDLE);

        boolean hasRecommended = false;
        if (ooi.getTexts() != null) {
            Texts texts = ooi.getTexts();
            HeaderDescriptionView bookRecommendedLiterature = addHeaderDescriptionView(R.string.bookRecommendations_author,
                    texts.getRecommendedLiterature(), false);
            HeaderDescriptionView mapRecommendedLiterature = addHeaderDescriptionView(R.string.mapRecommendations_author,
                    texts.getRecommendedMaps(),
                    bookRecommendedLiterature.hasDescription());
            hasRecommended = bookRecommendedLiterature.hasDescription() || mapRecommendedLiterature.hasDescription();
        }

        if (!literatureIds.isEmpty()) {
            Snippet literatureSnippets = getSnippetFragment(R.string.bookRecommendations, "literature_fragment", hasRecommended, literatureIds);
            final List<OoiSnippet> literature = snippets.subList(0, literatureIds.size());
        }

        if (!mapIds.isEmpty()) {
            Snippet mapsSnippets = getSnippetFragment(R.string.mapRecommendations, "maps_fragment", hasRecommended || !literatureIds.isEmpty(), mapIds);
            final List<OoiSnippet> maps = snippets.subList(literatureIds.size(), snippets.size());
        }
    }

    /**
     * Opens the tapped snippet through the list fragment that holds it.
     */
    @Override
    public void onItemClick(final SnippetListFragment fragment, final OoiSnippet snippet) {
        NavigationActions.openSnippetFromBuilder(fragment, snippet);
    }

    /**
     * A titled block listing the OOIs of these ids; null when no transaction is allowed. The
     * tag lets a re-dispatch reuse the existing child fragment instead of adding a duplicate.
     */
    private Snippet getSnippetFragment(int titleId, final String tag, boolean hasDivider, final List<String> ids) {
        if (!FragmentTransactionKt.canExecuteTransaction(this)) {
            return null;
        }

        final FragmentManager supportFragmentManager = getChildFragmentManager();
        Fragment ret = supportFragmentManager.findFragmentByTag(tag);
        if (ret == null) {
            final FragmentTransaction ft = supportFragmentManager.beginTransaction();
            // The divider is added in the same transaction as the snippet block and before it, so
            // it sits directly above the block in the container.
            if (hasDivider) {
                ft.add(R.id.linear_layout_container,
                        DividerFragment.newInstance(
                                DividerConfiguration
                                        .builder()
                                        .setSize(64)
                                        .visible(true)
                                        .inset(16)
                                        .build(getContext())));
            }

            // Each list shows at most 5 items for its ids.
            ret = Snippet
                    .builder()
                    .setTitle(getString(titleId))
                    .setListBuilder(
                            SnippetListFragment
                                    .newBuilder()
                                    .setListIds(ids)
                                    .setMaxVisibleItems(5))
                    .build();

            ft.add(R.id.linear_layout_container, ret, tag);
            // commit() is asynchronous, so the child fragment is attached later. Until then the
            // returned instance is not yet in the container.
            ft.commit();
        }

        return (Snippet) ret;
    }
}
