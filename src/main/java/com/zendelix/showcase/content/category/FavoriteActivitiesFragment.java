/*
 * Runs a category picker. Flags and preselected ids arrive in the arguments Bundle written by the
 * nested Builder, and a child SelectionOption fragment renders the choices. The tree comes either
 * from CategoryViewModel, when a tree source is given, or from setCategoryTree called by the
 * parent. Both paths add the optional everything-in entries and turn the tree into SelectionItems
 * marked from selectedIds and everythingIds. Each change in the child is mapped back onto the tree
 * and handed to the TreePickerListener as a list of categories. setCategoryTree needs the view,
 * and with it loadingStateView and the child, to exist before it can show data.
 */
package com.zendelix.showcase.content.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.format.FormattedText;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.showcase.livedata.CategoryTreeLiveData;
import com.zendelix.showcase.viewmodel.CategoryViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ColorParser;
import com.zendelix.showcase.framework.Logger;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.SelectionOption;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoriteActivitiesFragment extends NavigationRequest implements Observer<CategoryTree>, SelectionOption.Listener {

    public static Builder builder() {
        return new FavoriteActivitiesFragment.Builder();
    }

    private LoadingStateView loadingStateView;

    private SelectionOption selectionOption;

    private boolean singleSelect;
    private boolean autoCloseOnSingleSelect;
    private boolean isSkippable;
    private boolean showAssumeButton;
    private boolean showAllInElements;
    private boolean hideSingleSelectionRadioButton;
    private boolean disableCrossSubSelection;

    private CategoryTree categoryTree;
    private CategoryViewModel viewModel;

    @BaseFragment.ChildListener
    private TreePickerListener listener;

    /**
     * Ids marked as selected when items are built; onCreateView replaces them with the preselected
     * ids from the arguments, and user changes do not update this field.
     */
    private Set<String> selectedIds = new HashSet<>();
    /**
     * Ids of the added everything entries, filled by addEverythingOptions so that
     * buildSelectionItems can flag them.
     */
    private Set<String> everythingIds = new HashSet<>();

    public interface TreePickerListener {

        void onTreesSelected(@NonNull List<CategoryTree> categoryTrees);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(CategoryViewModel.class);

        // Without arguments every flag keeps its default of false.
        if (getArguments() != null) {
            singleSelect = getArguments().getBoolean("single_select", false);
            autoCloseOnSingleSelect = getArguments().getBoolean("auto_close_on_single_select", false);
            isSkippable = getArguments().getBoolean("is_skippable", false);
            showAssumeButton = getArguments().getBoolean("show_assume_button", false);
            showAllInElements = getArguments().getBoolean("show_all_in_elements", false);
            hideSingleSelectionRadioButton = getArguments().getBoolean("hide_single_selection_radio_button", false);
            disableCrossSubSelection = getArguments().getBoolean("disable_cross_sub_selection", false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);

        CoordinatorLayout moduleContainer = (CoordinatorLayout) layoutHolder.findView(R.id.container_module);

        Toolbar toolbar = layoutHolder.findView(R.id.toolbar);
        setupView(toolbar);

        if (isSkippable) {
            toolbar.inflateMenu(R.menu.skip_menu);
            toolbar.setOnMenuItemClickListener(this::handleMenuItem);
        }

        loadingStateView = layoutHolder.findView(R.id.loading_state);

        String[] preselectedItems;

        if (getArguments() != null) {
            preselectedItems = getArguments().getStringArray("preselected_items");
        } else {
            preselectedItems = null;
        }

        // Preselected ids replace the current set only when the arguments carry some.
        if (preselectedItems != null) {
            // Convert to modifiable set
            selectedIds = new HashSet<>(Arrays.asList(preselectedItems));
        }

        // Reset on each view creation; addEverythingOptions fills it again when the tree is
        // applied.
        everythingIds = new HashSet<>();

        // After recreation the child fragment manager already holds the picker under this tag, so
        // it is reused rather than added a second time.
        selectionOption = (SelectionOption) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");

        if (selectionOption == null) {
            // A new picker is added only when FragmentTransactionKt.canExecuteTransaction allows a
            // transaction now.
            if (FragmentTransactionKt.canExecuteTransaction(this)) {
                selectionOption =
                        SelectionOption.newInstance(singleSelect, showAssumeButton, hideSingleSelectionRadioButton, showAllInElements, disableCrossSubSelection);
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, selectionOption, "tree_picker_fragment").commit();
            }
        }

        if (showAssumeButton) {
            // Inflating into the coordinator places the action button on top of the picker.
            inflater.inflate(R.layout.view_standard_action_button, moduleContainer);
            moduleContainer.findViewById(R.id.standard_action_button).setOnClickListener(this::onActionButtonClick);
        }

        View view = layoutHolder.getRoot();
        setupView(view);

        return view;
    }

    /**
     * Handles click on the skip button.
     */
    private boolean handleMenuItem(MenuItem menuItem) {

        // Skipping reports an empty selection to the listener and then closes the screen;
        // returning true marks the click as handled.
        if (menuItem.getItemId() == R.id.item_skip) {
            listener.onTreesSelected(new ArrayList<>()); // Empty list
            navigation().close();

            return true;
        }

        return false;
    }

    private void onActionButtonClick(View v) {

        // This only closes the screen, because the listener has already received each selection as
        // it changed.
        navigation().close();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // BUSY until a tree arrives through onChanged or setCategoryTree.
        loadingStateView.setState(LoadingStateView.LoadingState.BUSY);

        CategoryTreeLiveData.CategoryTreeType treeSource = null;

        if (getArguments() != null) {
            treeSource = (CategoryTreeLiveData.CategoryTreeType) getArguments().getSerializable("tree_source");
        }

        // A tree source takes precedence over a tree the parent set directly; that tree is applied
        // by a posted call that runs after this callback returns.
        if (treeSource != null) {
            // load from the view model
            viewModel.loadCategories(treeSource).observe(lifecycleOwner(), this);

        } else if (categoryTree != null) {
            // Parent set the data directly
            getHandler().post(this::applyCategoryTree);
        }
    }

    private void applyCategoryTree() {

        setCategoryTree(categoryTree);
    }

    public void setCategoryTree(@Nullable CategoryTree tree) {

        // The everything entries are added before the empty check, so the check sees the final
        // tree.
        categoryTree = addEverythingOptions(tree);

        // A tree with no top-level categories closes the screen at once; a null tree passes this
        // check and only leaves the loading state.
        if (categoryTree != null && categoryTree.getCategories().size() == 0) {
            // No categories, close.
            navigation().close();
            return;
        }

        // A call before the view exists only logs, but the tree is still stored, so the posted
        // applyCategoryTree from onActivityCreated can show it later.
        if (loadingStateView != null) {

            loadingStateView.setState(LoadingStateView.LoadingState.IDLE);

            if (categoryTree != null) {
                selectionOption.setItems(buildSelectionItems(categoryTree.getCategories(), selectedIds, everythingIds));
            }

        } else {
            Logger.log(this.getClass().getName(), "Trying to set data before view was created!");
        }

    }

    /**
     * If enabled add the everything options to all groups with several sub categories
     */
    public CategoryTree addEverythingOptions(@Nullable final CategoryTree categoryTree) {

        // The argument is returned as it is when the option is off or the argument is null.
        if (!showAllInElements || categoryTree == null) {
            return categoryTree;
        }

        // Groups for the rebuilt tree; groups that stay unchanged are added as they are.
        List<CategoryTree> newCategories = new ArrayList<>();
        boolean aborted = false;

        for (CategoryTree group : categoryTree.getCategories()) {

            List<CategoryTree> subCategories = group.getCategories();

            if (subCategories.isEmpty() || subCategories.size() == 1) {

                // If there are no sub categories or just one we can leave without the everything option
                newCategories.add(group);
                continue;
            }

            // Create everything category with the names of the groups and no sub categories
            CategoryTree everythingOption = group.newBuilder()
                                                 .categories(null)
                                                 .title(FormattedText.ofResource(
                                                         requireContext(),
                                                         R.string.everything_in)
                                                                     .withValue(group.getTitle())
                                                                     .getText())
                                                 .icon(null)
                                                 .build();

            // If the everything option is already there, the tree is returned unchanged
            if (subCategories.contains(everythingOption)) {

                // One group already holding an equal entry makes the method return the argument
                // tree, yet the loop still runs to the end, so every group's entry id reaches
                // everythingIds.
                aborted = true;
            } else {

                // The entry goes first in the group's sub list; for example, subs [A, B] become
                // [E, A, B], where E's title comes from R.string.everything_in filled with the
                // group title.
                subCategories.add(0, everythingOption);
                newCategories.add(group.newBuilder().categories(subCategories).build());
            }
            // Remember the ids of the everything options
            everythingIds.add(everythingOption.getId());
        }

        // Otherwise a copy of the root with the rebuilt group list is returned.
        return (aborted) ? categoryTree : categoryTree.newBuilder().categories(newCategories).build();
    }

    @Override
    public void onChanged(@Nullable CategoryTree tree) {

        onCategoryTreeChanged(tree);
    }

    public void onCategoryTreeChanged(@Nullable CategoryTree tree) {

        // A null value is shown as the ERRONEOUS state with a reload action.
        if (tree != null) {

            loadingStateView.setState(LoadingStateView.LoadingState.IDLE);

            categoryTree = addEverythingOptions(tree);

            selectionOption.setItems(buildSelectionItems(categoryTree.getCategories(), selectedIds, everythingIds));

        } else {

            loadingStateView.setState(LoadingStateView.LoadingState.ERRONEOUS);
            loadingStateView.setMessage(requireContext().getString(R.string.action_try_reload));
            loadingStateView.setOnReloadClickListener(this::onReloadClick);
        }
    }

    private void onReloadClick(View view) {

        // Clears the child's items and shows BUSY before asking the view model to refresh.
        selectionOption.reset();

        loadingStateView.setState(LoadingStateView.LoadingState.BUSY);
        viewModel.refresh();
    }

    @NonNull
    private static List<SelectionOption.SelectionItem> buildSelectionItems(@Nullable List<CategoryTree> categories,
                                                                           @NonNull Set<String> selectedIds, @NonNull final Set<String> everythingIds) {

        List<SelectionOption.SelectionItem> selectionItems = new ArrayList<>();

        // Walks the tree depth first, and each item's children are built the same way, so the
        // result mirrors the tree's shape.
        for (CategoryTree tree : categories) {

            String icon = (tree.getIcon() != null ? tree.getIcon().getId() : null);
            // -1 is kept when the icon or its color is missing; otherwise ColorParser parses the
            // icon's color string.
            int color = -1;

            if (tree.getIcon() != null && tree.getIcon().getColor() != null) {
                color = ColorParser.parseColor(tree.getIcon().getColor());
            }

            List<SelectionOption.SelectionItem> selectionChildren = null;

            // Leaves get null children rather than an empty list.
            if (!tree.getCategories().isEmpty()) {
                selectionChildren = buildSelectionItems(tree.getCategories(), selectedIds, everythingIds);
            }

            SelectionOption.SelectionItem selectionItem = new SelectionOption.SelectionItem(tree.getTitle(),
                    tree.getId(), icon, color, selectionChildren);

            // Both flags are looked up by id in the two sets; for example, an id in selectedIds
            // comes out checked.
            selectionItem.setSelected(selectedIds.contains(tree.getId()));
            selectionItem.setEverythingOption(everythingIds.contains(tree.getId()));

            selectionItems.add(selectionItem);
        }

        return selectionItems;
    }

    @Override
    public void onChildSelectionChanged(final SelectionOption.SelectionItem item, final boolean isSelectable,
                                        final List<SelectionOption.SelectionItem> selectedItems) {

        // Nothing is reported before a listener is attached or a tree is loaded.
        if (listener == null || categoryTree == null) {
            return;
        }

        // With single select and auto close, the screen closes first and the listener is still
        // notified afterwards.
        if (singleSelect && autoCloseOnSingleSelect) {
            navigation().close();
        }

        // A local set built from the child's current selection, separate from the selectedIds
        // field.
        Set<String> selectedIds = new HashSet<>();

        for (SelectionOption.SelectionItem selectedItem : selectionOption.getSelectedItems()) {
            selectedIds.add(selectedItem.getId());
        }

        listener.onTreesSelected(buildCategories(categoryTree.getCategories(), selectedIds));
    }

    private List<CategoryTree> buildCategories(List<CategoryTree> categories, Set<String> selectedIds) {

        // A selected node is returned alone with its children cleared, and its children are not
        // visited; an unselected node is searched further down. For example, with group G holding
        // a and b, ids {a} give [a], ids {G, a} give [G] with no children, and ids {} give an
        // empty list.
        List<CategoryTree> ret = new ArrayList<>();

        for (CategoryTree category : categories) {
            if (selectedIds.contains(category.getId())) {
                ret.add(category.newBuilder().categories(null).build());
            } else {
                if (!category.getCategories().isEmpty()) {
                    ret.addAll(buildCategories(category.getCategories(), selectedIds));
                }
            }
        }

        return ret;
    }

    public static class Builder {

        private CategoryTreeLiveData.CategoryTreeType treeSource = null;
        /**
         * An empty title is stored when none is set; the page's toolbar shows it.
         */
        private String moduleTitle = "";
        /**
         * When this is null, no preselected_items key is written.
         */
        private Set<String> preselectedIds = null;

        private boolean singleSelect = false;
        private boolean autoCloseOnSingleSelect = false;
        private boolean isSkippable = false;
        private boolean showAssumeButton = false;
        private boolean showAllInElements = false;
        private boolean hideSingleSelectionRadioButton = false;
        private boolean disableCrossSubSelection = false;

        public FavoriteActivitiesFragment.Builder treeSource(@NonNull CategoryTreeLiveData.CategoryTreeType treeSource) {

            this.treeSource = treeSource;
            return this;
        }

        public FavoriteActivitiesFragment.Builder moduleTitle(@NonNull String moduleTitle) {

            this.moduleTitle = moduleTitle;
            return this;
        }

        public FavoriteActivitiesFragment.Builder preselectedIds(@NonNull Set<String> preselectedIds) {

            this.preselectedIds = preselectedIds;
            return this;
        }

        public FavoriteActivitiesFragment.Builder setSingleSelect(boolean singleSelect) {

            // Auto close and the hidden radio button default to false.
            return setSingleSelect(singleSelect, false, false);
        }

        public FavoriteActivitiesFragment.Builder setSingleSelect(boolean singleSelect, boolean autoCloseOnSingleSelect) {

            return setSingleSelect(singleSelect, autoCloseOnSingleSelect, false);
        }

        public FavoriteActivitiesFragment.Builder setSingleSelect(boolean singleSelect, boolean autoCloseOnSingleSelect,
                                                                  boolean hideSingleSelectionRadioButton) {

            this.singleSelect = singleSelect;
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect;
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton;
            return this;
        }

        public FavoriteActivitiesFragment.Builder isSkippable(boolean isSkippable) {

            this.isSkippable = isSkippable;
            return this;
        }

        public FavoriteActivitiesFragment.Builder showAssumeButton(boolean showAssumeButton) {

            this.showAssumeButton = showAssumeButton;
            return this;
        }

        public FavoriteActivitiesFragment.Builder showAllInElements(boolean showAllInElements) {

            this.showAllInElements = showAllInElements;
            return this;
        }

        public FavoriteActivitiesFragment.Builder disableCrossSubSelection(boolean disableCrossSubSelection) {

            this.disableCrossSubSelection = disableCrossSubSelection;
            return this;
        }

        /**
         * The keys must match those read in onCreate, onCreateView and onActivityCreated;
         * tree_source is written only when it was set.
         */
        public Bundle toBundle() {

            Bundle bundle = new Bundle();

            if (treeSource != null) {
                bundle.putSerializable("tree_source", treeSource);
            }

            bundle.putString("module_title", moduleTitle);

            if (preselectedIds != null) {
                // Convert item ids to arrays
                String[] preselectedIdsArray = new String[preselectedIds.size()];
                // toArray fills the presized array and returns it.
                preselectedIdsArray = preselectedIds.toArray(preselectedIdsArray);

                bundle.putStringArray("preselected_items", preselectedIdsArray);
            }

            bundle.putBoolean("single_select", singleSelect);
            bundle.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
            bundle.putBoolean("is_skippable", isSkippable);
            bundle.putBoolean("show_assume_button", showAssumeButton);
            bundle.putBoolean("show_all_in_elements", showAllInElements);
            bundle.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadioButton);
            bundle.putBoolean("disable_cross_sub_selection", disableCrossSubSelection);

            return bundle;
        }

        public FavoriteActivitiesFragment build() {

            final FavoriteActivitiesFragment f = new FavoriteActivitiesFragment();
            // Everything travels as fragment arguments, so a recreated fragment gets the same
            // settings back.
            f.setArguments(toBundle());

            return f;
        }
    }
}
