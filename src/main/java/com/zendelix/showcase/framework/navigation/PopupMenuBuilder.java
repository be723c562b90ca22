/*
 * Inflates a menu resource into a Menu through an AppCompat PopupMenu anchored to a bare,
 * unattached View; the popup itself is never shown here.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class PopupMenuBuilder
{
    private PopupMenu popupMenu;

    public PopupMenuBuilder(Context context)
    {
        popupMenu = new PopupMenu(context, new View(context));
    }

    public PopupMenuBuilder setMenuResource(int menuRes)
    {
        popupMenu.inflate(menuRes);
        return this;
    }

    public Menu getMenu()
    {
        return popupMenu.getMenu();
    }
}
