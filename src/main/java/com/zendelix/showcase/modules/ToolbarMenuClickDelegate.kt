package com.zendelix.showcase.modules

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

/**
 * Sugar to convert lambda to [Toolbar.OnMenuItemClickListener]
 */
internal class ToolbarMenuClickDelegate(private val action: (MenuItem) -> Boolean) : Toolbar.OnMenuItemClickListener {
    /**
     * Returns whatever the wrapped lambda returns; under the Toolbar listener contract, true marks
     * the click as consumed.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return action.invoke(item)
    }

}
