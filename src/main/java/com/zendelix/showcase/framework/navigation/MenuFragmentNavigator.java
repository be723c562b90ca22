/*
 * Switches the pages of a menu-driven screen inside one container view, keyed by the menu item
 * that each page belongs to. Callers choose an item by type, id or MenuItem, and every path ends
 * in doSelectItem, which clears the back stack, has the registry create the page and puts it in
 * the container with the item id as its fragment tag. Distinct tabs replace the content without a
 * back-stack entry and can leave their instance state in savedStates, to be applied the next time
 * the same id is created. saveState and restoreState carry that map across the host's own state
 * saving.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.showcase.IntentBundles;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.Logger;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;

import java.util.HashMap;
import java.util.Map;

public class MenuFragmentNavigator
{
    /**
     * Built from the context; it resolves item types to MenuItems, creates the page for an id, and
     * says which ids are distinct tabs or forward to another item.
     */
    private final MenuItemRegistry navigator;

    private final FragmentManager fragmentManager;
    /**
     * Every page is placed here with its item id as text for its tag, which getFragmentId parses
     * back.
     */
    private final int containerId;

    /**
     * Instance state of distinct-tab pages, keyed by item id; it is filled when such a page is
     * left and read when that id is created again.
     */
    private final Map<Integer, Fragment.SavedState> savedStates;

    public MenuFragmentNavigator(final Context context, final FragmentManager fragmentManager, final int containerId)
    {
        this.navigator = new MenuItemRegistry(context);

        this.fragmentManager = fragmentManager;
        this.containerId = containerId;

        savedStates = new HashMap<>();
    }

    public void updateMenuItem(final String menuItemType, @Nullable ObjectNode parameter, boolean fragmentCreationEnforced)
    {
        navigator.updateMenuItem(menuItemType, parameter, fragmentCreationEnforced);
    }

    public void setMenuItemCallback(final MenuItemRegistry.MenuItemCallback menuActionCallback)
    {
        navigator.setMenuItemCallback(menuActionCallback);
    }

    public void setPageCallback(final NavigationRequest.MenuPageCallback pageCallback)
    {
        navigator.setPageCallback(pageCallback);
    }

    public int getBackStackCount()
    {
        return fragmentManager.getBackStackEntryCount();
    }

    public void populateMenu(int menuId, Menu menu)
    {
        navigator.populateMenu(menuId, menu);
    }


    public NavigationRequest getCurrentFragment()
    {
        // Every fragment placed in the container must be a NavigationRequest, since the result is
        // cast; with an empty container this returns null.
        return (NavigationRequest) fragmentManager.findFragmentById(containerId);
    }

    /** The page shown in the container, under the name MainActivity uses. */
    public NavigationRequest getCurrentPage()
    {
        return getCurrentFragment();
    }

    public int getBackStackEntryCount()
    {
        return getBackStackCount();
    }

    /** Selects the item of the type (passing the intent to its page); false when there is none. */
    public boolean navigateTo(final String menuItemType, @Nullable final Intent data)
    {
        return selectItemByType(menuItemType, data) != null;
    }

    /** Whether the page of the item of this type is open (shown, or kept under the pages above it). */
    public boolean isOpen(final String menuItemType)
    {
        final MenuItem menuItem = navigator.findMenuItemByType(menuItemType);
        // Looks the page up by the tag doSelectItem gives it, the item id as text, so a match
        // means a fragment with that tag is still held by the manager.
        return menuItem != null && fragmentManager.findFragmentByTag(Integer.toString(menuItem.getItemId())) != null;
    }

    /** Whether the page of the item of this type is the one shown. */
    public boolean isShowing(final String menuItemType)
    {
        final MenuItem menuItem = navigator.findMenuItemByType(menuItemType);
        return menuItem != null && menuItem.getItemId() == getCurrentItemId();
    }

    public int getCurrentItemId()
    {
        return getFragmentId(getCurrentFragment());
    }

    private int getFragmentId(BaseFragment fragment)
    {
        // Turns the tag back into the item id, so tag "42" gives 42; with no fragment or no tag
        // the result is -1.
        return fragment != null && fragment.getTag() != null ? Integer.parseInt(fragment.getTag()) : -1;
    }

    public void bindMenuItem(final String menuItemType, final String menuItemId)
    {
        navigator.bindMenuItem(menuItemType, menuItemId);
    }

    public MenuItem selectItemByType(final String menuItemType, @Nullable final Intent data)
    {
        // Returns the item even when doSelectItem makes no change because state is already saved,
        // so a non-null result means only that the type was resolved.
        final MenuItem menuItem = navigator.findMenuItemByType(menuItemType);
        if (menuItem != null)
        {
            selectItemById(menuItem.getItemId(), data);

            return menuItem;
        }
        else
        {
            Logger.log(MenuFragmentNavigator.class.getName(), "Error: failed to resolve menuItem for type=" + menuItemType);
        }

        return null;
    }

    public boolean reselectItem(final String menuItemType, @Nullable final Intent data)
    {
        final MenuItem menuItem = navigator.findMenuItemByType(menuItemType);
        // Only acts when the item of this type is the one shown; the forced call then rebuilds
        // that page although the ids match.
        if (menuItem != null && menuItem.getItemId() == getCurrentItemId())
        {
            doSelectItem(menuItem.getItemId(), data, true);
            return true;
        }
        else
        {
            return false;
        }
    }

    public MenuItem selectItem(final MenuItem menuItem)
    {
        return doSelectItem(menuItem.getItemId(), null, false);
    }

    public MenuItem selectItemById(final int menuItemId)
    {
        return doSelectItem(menuItemId, null, false);
    }

    public MenuItem selectItem(final MenuItem menuItem, @Nullable final Intent data)
    {
        return doSelectItem(menuItem.getItemId(), data, false);
    }

    public MenuItem selectItemById(final int menuItemId, @Nullable final Intent data)
    {
        return doSelectItem(menuItemId, data, false);
    }

    /**
     * Builds and commits the transaction for a new page, or, when the id is already shown and
     * recreation isn't forced, hands the intent to the current page; it returns the item for the
     * id, or null when the manager can no longer commit.
     */
    private MenuItem doSelectItem(int menuItemId, @Nullable final Intent intent, boolean forceRecreation)
    {
        int currentItemId = getCurrentItemId();

        if (currentItemId != menuItemId || forceRecreation)
        {
            // After the host has saved its state no transaction may commit, so nothing is changed
            // and null tells the caller so.
            if (fragmentManager.isStateSaved() || fragmentManager.isDestroyed())
            {
                return null;
            }

            // Clears the whole back stack, so every selection starts from the root; a regular item
            // then adds just one entry on top.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = fragmentManager.beginTransaction().setReorderingAllowed(true);

            // Created before the branch is chosen; for a forwarding item this fragment is only
            // used as a source of arguments.
            NavigationRequest nextFragment = navigator.createFragment(menuItemId);

            // Apply savedState if we have been there before
            Fragment.SavedState savedState = savedStates.get(menuItemId);
            if (savedState != null)
            {
                nextFragment.setInitialSavedState(savedState);
            }

            if (intent != null)
            {
                // Extras are merged into the existing arguments under "intent_data"; when toBundle
                // yields null the arguments are left as they were.
                Bundle arguments = nextFragment.getArguments();
                if (arguments == null)
                {
                    arguments = new Bundle();
                }
                Bundle intentExtras = IntentBundles.toBundle(intent);
                if (intentExtras != null)
                {
                    arguments.putBundle("intent_data", intentExtras);
                    nextFragment.setArguments(arguments);
                }
            }

            if (navigator.isDistinctTab(menuItemId))
            {
                // distinct tab - replaces the content without being added to the back stack

                NavigationRequest currentFragment = this.getCurrentFragment();
                if (currentFragment != null)
                {
                    final int menuId = getFragmentId(currentFragment);
                    boolean isDistinctTab = navigator.isDistinctTab(menuId);

                    FragmentManager childFragmentManager = currentFragment.getChildFragmentManager();
                    // For each entry on the outgoing page's own back stack a pop is requested,
                    // unless it is a distinct tab that keeps its state, so a kept tab carries its
                    // nested pages in the state saved below.
                    for (int i = 0; i < childFragmentManager.getBackStackEntryCount(); ++i)
                    {
                        if (!isDistinctTab || !currentFragment.shouldPersistState())
                        {
                            if (FragmentTransactionKt.canExecuteTransaction(currentFragment))
                            {
                                childFragmentManager.popBackStack();
                            }
                        }
                    }

                    if (isDistinctTab)
                    {
                        // save state for later
                        if (currentFragment.shouldPersistState())
                        {
                            // Stored under the outgoing page's item id and applied at
                            // setInitialSavedState when that id is chosen again.
                            savedStates.put(menuId, fragmentManager.saveFragmentInstanceState(currentFragment));
                        }
                    }
                }
                // No back-stack entry, so after the pop above the stack stays empty while a
                // distinct tab is shown.
                transaction.replace(containerId, nextFragment, Integer.toString(menuItemId));
            }
            else if (navigator.isForwardingItem(menuItemId))
            {
                // special menu item will forward to another MenuItem
                MenuItem menuItem = navigator.getForwardTarget(menuItemId);
                // With a target, selection restarts with the target's id and the transaction built
                // here is dropped uncommitted; without one the item is shown like a regular item.
                if (menuItem != null)
                {
                    Intent forwardIntent = intent;
                    if (forwardIntent == null)
                    {
                        // With no intent from the caller, a new one with this action carries the
                        // forwarding item's arguments to the target page.
                        forwardIntent = new Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM");
                        if (nextFragment.getArguments() != null)
                        {
                            forwardIntent.putExtras(nextFragment.getArguments());
                        }
                    }
                    return selectItem(menuItem, forwardIntent);
                }
                transaction.replace(containerId, nextFragment, Integer.toString(menuItemId)).addToBackStack(null);
            }
            else
            {
                // "regular" item; added to the back stack
                transaction.replace(containerId, nextFragment, Integer.toString(menuItemId)).addToBackStack(null);
            }

            // The commit is skipped when the state was saved or the manager destroyed, yet the
            // menu item is still returned.
            if (!fragmentManager.isDestroyed() && !fragmentManager.isStateSaved())
            {
                transaction.commit();
            }

            return navigator.getMenuItem(menuItemId);
        }
        else
        {
            if (intent != null)
            {
                NavigationRequest currentFragment = this.getCurrentFragment();
                Bundle intentExtras = IntentBundles.toBundle(intent);

                // A resumed page is offered the extras through handleIntentData; when it isn't
                // resumed, or returns false, they are stored under "intent_data" in its arguments
                // for later use.
                if (intentExtras != null
                    && (!currentFragment.isResumed()
                    || !currentFragment.handleIntentData(intentExtras)))
                {
                    Bundle arguments = currentFragment.getArguments();
                    if (arguments == null)
                    {
                        arguments = new Bundle();
                    }

                    arguments.putBundle("intent_data", intentExtras);

                    currentFragment.setArguments(arguments);
                }
            }
            return navigator.getMenuItem(menuItemId);
        }
    }


    public Parcelable saveState()
    {
        // Each entry becomes key "fragment_state_" plus the id, so id 7 gives "fragment_state_7".
        Bundle bundle = new Bundle();
        for (Map.Entry<Integer, Fragment.SavedState> entry : savedStates.entrySet())
        {
            bundle.putParcelable("fragment_state_" + Integer.toString(entry.getKey()), entry.getValue());
        }

        return bundle;
    }

    public void restoreState(Parcelable state, ClassLoader loader)
    {
        if (state != null)
        {
            // The map is only cleared when a state is given; a null state keeps what is held.
            savedStates.clear();
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            for (String key : bundle.keySet())
            {
                if (key.startsWith("fragment_state_"))
                {
                    // Removes the prefix to get the id back, so "fragment_state_7" gives 7.
                    int position = Integer.parseInt(key.replace("fragment_state_", ""));
                    Fragment.SavedState f = bundle.getParcelable(key);
                    savedStates.put(position, f);
                }
            }
        }
    }

}
