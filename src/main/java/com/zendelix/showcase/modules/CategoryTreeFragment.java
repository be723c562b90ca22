/*
 * Shows the category trees for one or more (OoiType, id) pairs handed over as arguments, and opens
 * a category when one is chosen. newInstance stores the pairs as a flat string array with
 * putCategoryPairs. onCreate rejects arguments that lack that array. onActivityCreated reads the
 * pairs back with getCategoryPairs and observes the view model's result. Each result reaches
 * showCategories, which puts the loading view into an error, idle or busy state and fills the
 * adapter. A single tree with no children skips the list and is opened directly.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.showcase.content.category.CategoryTreeAdapter;
import com.zendelix.showcase.viewmodel.CategoryTreesViewModel;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import static com.zendelix.showcase.framework.views.LoadingStateView.State.BUSY;
import static com.zendelix.showcase.framework.views.LoadingStateView.State.ERRONEOUS;
import static com.zendelix.showcase.framework.views.LoadingStateView.State.IDLE;

public class CategoryTreeFragment extends NavigationRequest
        implements Observer<List<CategoryTree>>, CategoryTreeAdapter.CategoryTreeListener {

    private RecyclerView categoryList;
    private LoadingStateView loadingState;

    private CategoryTreeAdapter adapter;
    private List<CategoryTree> categoryTrees;

    private CategoryTreesViewModel viewModel;

    /**
     * Only the tree's type and id go into the arguments, not the tree itself, so the trees are
     * loaded again by the view model.
     */
    public static CategoryTreeFragment newInstance(String title, CategoryTree categoryTree) {
        return newInstance(title, categoryTree.getOoiType(), categoryTree.getId());
    }

    public static CategoryTreeFragment newInstance(String title, OoiType ooiType, String categoryId) {
        // Wraps the single pair in a list so all construction goes through the list-based factory.
        return newInstance(title, CollectionUtils.wrap(Pair.create(ooiType, categoryId)));
    }

    /**
     * putCategoryPairs always writes the pairs key, even for an empty list, so fragments built
     * here pass the argument check in onCreate.
     */
    public static CategoryTreeFragment newInstance(String title, List<Pair<OoiType, String>> categoryTypeIdPairs) {
        Bundle bundle = new Bundle();
        bundle.putString("module_title", title);
        putCategoryPairs(bundle, categoryTypeIdPairs);

        CategoryTreeFragment fragment = new CategoryTreeFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        // Without the pairs array there is nothing to load, so construction fails here rather than
        // later in onActivityCreated.
        if (getArguments() == null || !getArguments().containsKey("ooi_type_category_id_pairs")) {
            throw new IllegalArgumentException("Can't be started with missing or invalid arguments");
        }

        // The provider is scoped to this fragment, so the same view model and its loaded trees are
        // handed back after a configuration change.
        viewModel = new ViewModelProvider(this).get(CategoryTreesViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_category_tree_module, inflater, container);

        setupToolbar((Toolbar) layoutHolder.findView(R.id.toolbar));

        categoryList = (RecyclerView) layoutHolder.findView(R.id.category_tree_list);
        categoryList.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new CategoryTreeAdapter();
        adapter.setListener(this);
        categoryList.setAdapter(adapter);

        loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);
        loadingState.setOnReloadClickListener(this::onReloadClick);

        View fragmentView = layoutHolder.getRootView();
        setupView(fragmentView);
        return fragmentView;
    }

    /**
     * Sets the busy state before reloading; the new result clears it again through onChanged and
     * showCategories.
     */
    private void onReloadClick(View view) {
        loadingState.setState(BUSY);
        viewModel.reload();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here, after onCreateView, because showCategories uses loadingState,
        // adapter and categoryList, which only exist once the view is built.
        loadingState.setState(BUSY);
        viewModel
                .getCategoryTrees(getCategoryPairs(getArguments()))
                .observe(lifecycleOwner(), this);
    }

    @Override
    public void onChanged(@Nullable List<CategoryTree> categoryTrees) {
        showCategories(categoryTrees);
    }

    /**
     * A null or empty result shows the error state with its reload button. Otherwise the adapter
     * is cleared and refilled. For example, one root holding three children shows those three
     * children as rows, while one root with no children shows no rows and opens the root instead.
     */
    public void showCategories(List<CategoryTree> categoryTrees) {
        if (categoryTrees == null || categoryTrees.size() <= 0) {
            loadingState.setState(ERRONEOUS);
            return;
        }

        loadingState.setState(IDLE);
        adapter.clear();

        // Works on a copy, so the remove and addAll below never change the observed list.
        this.categoryTrees = new ArrayList<>(categoryTrees);

        // Only one item received and without children:
        // start category fragment immediately and finish
        if (this.categoryTrees.size() == 1) {
            CategoryTree theOnlyCategory = this.categoryTrees.remove(0);
            if (theOnlyCategory.getCategories().isEmpty()) {
                // Opening is posted to a Handler on the current thread's looper, so it runs after
                // onChanged has returned instead of inside the observer callback.
                new Handler().post(() -> openCategory(theOnlyCategory));
                return;
            }

            this.categoryTrees.addAll(theOnlyCategory.getCategories());
        }

        // Starting from transparent makes each refill fade in.
        categoryList.setAlpha(0f);
        categoryList.animate().alpha(1f).start();
        adapter.addAll(this.categoryTrees);
    }

    private void openCategory(CategoryTree categoryTree) {
        // Navigation is finished before the category opens. Row selection in onCategorySelected
        // opens a category without finishing.
        navigation().finish();
        NavigationActions.openCategory(this, categoryTree);
    }

    // region keeping arguments
    public static void putCategoryPairs(Bundle bundle, List<Pair<OoiType, String>> categoryTypeIdPairs) {
        // Pair i is stored at index 2i (type name) and 2i+1 (id). Two pairs become four strings:
        // type, id, type, id.
        String[] categoryTypeIdArray = new String[categoryTypeIdPairs.size() * 2];
        for (int i = 0; i < categoryTypeIdPairs.size(); i++) {
            Pair<OoiType, String> pair = categoryTypeIdPairs.get(i);
            // A null type is stored as null, and getCategoryPairs reads it back as null.
            categoryTypeIdArray[i * 2] = (pair.first != null) ? pair.first.name() : null;
            categoryTypeIdArray[i * 2 + 1] = pair.second;
        }
        bundle.putStringArray("ooi_type_category_id_pairs", categoryTypeIdArray);
    }

    /**
     * A null bundle or a missing array gives an empty list, never null.
     */
    public static List<Pair<OoiType, String>> getCategoryPairs(@Nullable Bundle bundle) {
        List<Pair<OoiType, String>> result = new ArrayList<>();

        String[] categoryTypeIdArray = null;
        if (bundle != null) {
            categoryTypeIdArray = bundle.getStringArray("ooi_type_category_id_pairs");
        }

        if (categoryTypeIdArray != null) {
            // Steps two slots at a time, matching the layout that putCategoryPairs writes.
            for (int i = 0; i < categoryTypeIdArray.length; i += 2) {
                // valueOf needs the exact enum name written by putCategoryPairs. A null type
                // stored for a null OoiType is read back as null.
                result.add(Pair.create(categoryTypeIdArray[i] != null ? OoiType.valueOf(categoryTypeIdArray[i]) : null, categoryTypeIdArray[i + 1]));
            }
        }

        return result;
    }
    // endregion

    @Override
    public void onCategorySelected(CategoryTree categoryTree) {
        NavigationActions.openCategory(this, categoryTree);
    }
}
