/*
 * Adapts a lambda to Toolbar.OnMenuItemClickListener, returning the lambda's result as the
 * click-handled flag.
 */
package com.zendelix.showcase.modules

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

internal class ToolbarMenuClickAdapter(private val action: (MenuItem) -> Boolean) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return action.invoke(item)
    }

}
