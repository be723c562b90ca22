/*
 * Menu module that shows a snippet list in a child fragment, with the module title given either as
 * a string resource or as plain text. Both factories start from the list builder's bundle and add
 * the title, so the same arguments serve the module and, through builderFrom, rebuild the child
 * list in onCreateView. Clicks on list items arrive through onItemClick and go to an optional
 * child listener, or else open the snippet through NavigationActions.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;
import com.zendelix.showcase.framework.navigation.NavigationActions;

public class SnippetListModuleFragment extends NavigationRequest
        implements com.zendelix.showcase.content.snippet.SnippetListFragment.ItemClickListener {

    /**
     * May stay null, in which case onItemClick falls back to the default navigation.
     */
    @BaseFragment.ChildListener
    private com.zendelix.showcase.content.snippet.SnippetListFragment.ItemClickListener snippetListener;

    /**
     * Create a new instance using the given arguments.
     *
     * @param titleResource The menu module title.
     * @param builder    The arguments for the snippet list.
     * @return Return the newly created instance.
     */
    public static SnippetListModuleFragment newInstance(@StringRes int titleResource, com.zendelix.showcase.content.snippet.SnippetListFragment.Builder builder) {
        SnippetListModuleFragment snippetListFragment = new SnippetListModuleFragment();
        // The builder's bundle is the base, so the title key sits beside the list settings in one
        // argument bundle.
        Bundle arguments = builder.toBundle();
        arguments.putInt("module_title_id", titleResource);
        snippetListFragment.setArguments(arguments);

        return snippetListFragment;
    }

    /**
     * Create a new instance using the given arguments.
     *
     * @param titleText The menu module title.
     * @param builder    The arguments for the snippet list.
     * @return Return the newly created instance.
     */
    public static SnippetListModuleFragment newInstance(String titleText, com.zendelix.showcase.content.snippet.SnippetListFragment.Builder builder) {
        SnippetListModuleFragment snippetListFragment = new SnippetListModuleFragment();
        Bundle arguments = builder.toBundle();
        // Stored under a different key than the resource id variant, so exactly one kind of title
        // is set by each factory.
        arguments.putString("module_title", titleText);
        snippetListFragment.setArguments(arguments);

        return snippetListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder views = LayoutHolder.create(R.layout.fragment_ooi_list_module, inflater, container);

        setToolbar(views.findView(R.id.toolbar));

        // After recreation the fragment manager already holds the list, so a new one is added only
        // when the container is empty and a transaction can still be run.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null &&
                FragmentTransactionKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                            com.zendelix.showcase.content.snippet.SnippetListFragment.builderFrom(requireArguments()).build())
                    .commit();
        }

        // The container rather than the root is given as content view, so the toolbar is left out
        // of it.
        setupContentView(views.findView(R.id.fragment_container));

        return views.getRoot();
    }

    @Override
    public void onItemClick(com.zendelix.showcase.content.snippet.SnippetListFragment fragment, OoiSnippet snippet) {
        // A set listener takes the click in place of the default, so the two paths never both run
        // for one click.
        if (snippetListener != null) {
            snippetListener.onItemClick(fragment, snippet);
        } else {
            NavigationActions.openSnippetFromBuilder(fragment, snippet);
        }
    }

}
