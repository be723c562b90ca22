/*
 * create packs the sheet's settings into arguments, and ActionSheet.onCreateView reads them back
 * to build a white column: close button, title, subtitle, one row per menu item, and footer. A tap
 * on a menu row sends ACTION_ITEM_SELECTED through LocalBroadcastManager with the item id and the
 * caller's arguments, then closes the sheet. An ActionReceiver registered with createIntentFilter
 * turns that broadcast into a call to onActionSelected.
 */
package com.zendelix.showcase.framework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.MenuRes
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * "New ..." action sheets: a page that lists the items of a menu resource (e.g. new task / new
 * inspection). A tap closes the page and sends the item's id as a local broadcast, which the page
 * that opened the sheet receives with an [ActionReceiver].
 */
object NewItemMenus {

    /**
     * Action of the in-process broadcast; the sender in select and the filter from
     * createIntentFilter both use it.
     */
    const val ACTION_ITEM_SELECTED = "com.zendelix.showcase.NEW_ITEM_SELECTED"
    const val EXTRA_ITEM_ID = "item_id"
    const val EXTRA_ARGUMENTS = "arguments"

    /**
     * The sheet for [menuRes]: a close button with [closeIcon], the [title] (shown when [showTitle])
     * with an optional [subtitle] and [footer] text; [arguments] travel back with the broadcast.
     */
    @JvmStatic
    fun create(
        showTitle: Boolean, @MenuRes menuRes: Int, title: String?, @DrawableRes closeIcon: Int,
        subtitle: String?, footer: String?, arguments: Bundle?
    ): Fragment = ActionSheet().apply {
        this.arguments = Bundle().apply {
            putBoolean("show_title", showTitle)
            putInt("menu_res", menuRes)
            putString("title", title)
            putInt("close_icon", closeIcon)
            putString("subtitle", subtitle)
            putString("footer", footer)
            putBundle(EXTRA_ARGUMENTS, arguments)
        }
    }

    /** Hears the sheet's choice; register it with [createIntentFilter]. */
    abstract class ActionReceiver : BroadcastReceiver() {
        abstract fun onActionSelected(actionId: Int)

        override fun onReceive(context: Context, intent: Intent) {
            // Other actions are ignored, in case the receiver is also registered for them. An
            // intent without the id yields View.NO_ID (-1).
            if (intent.action == ACTION_ITEM_SELECTED) {
                onActionSelected(intent.getIntExtra(EXTRA_ITEM_ID, View.NO_ID))
            }
        }

        companion object {
            @JvmStatic
            fun createIntentFilter() = IntentFilter(ACTION_ITEM_SELECTED)
        }
    }

    class ActionSheet : BaseFragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val args = requireArguments()
            val context = requireContext()
            val sheet = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFFFFFFF.toInt())
                // Clickable, so taps on blank parts of the sheet are consumed here and do not
                // reach views beneath it.
                isClickable = true
            }
            val closeIcon = args.getInt("close_icon")
            // A close icon of 0 means no close button; 0 is also what getInt returns when the key
            // is absent.
            if (closeIcon != 0) {
                sheet.addView(ImageButton(context).apply {
                    setImageResource(closeIcon)
                    background = null
                    setOnClickListener { close() }
                })
            }
            // The title appears only with showTitle and a non-null title, while the subtitle and
            // footer only need to be non-null.
            if (args.getBoolean("show_title")) {
                args.getString("title")?.let { sheet.addView(row(context, it, 20f)) }
            }
            args.getString("subtitle")?.let { sheet.addView(row(context, it, 14f)) }
            // The PopupMenu is never shown; it only supplies an empty Menu for MenuInflater to
            // fill from the menu resource.
            val menu = PopupMenu(context, sheet).menu
            MenuInflater(context).inflate(args.getInt("menu_res"), menu)
            for (i in 0 until menu.size()) {
                // Items that the resource marks invisible get no row.
                val item = menu.getItem(i).takeIf { it.isVisible } ?: continue
                sheet.addView(row(context, item.title, 16f).apply {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null)
                    setOnClickListener { select(item.itemId) }
                })
            }
            args.getString("footer")?.let { sheet.addView(row(context, it, 12f)) }
            return sheet
        }

        private fun row(context: Context, text: CharSequence?, size: Float) = TextView(context).apply {
            this.text = text
            textSize = size
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }

        private fun select(itemId: Int) {
            val intent = Intent(ACTION_ITEM_SELECTED).putExtra(EXTRA_ITEM_ID, itemId)
            // The caller's arguments travel with the broadcast only when create was given a
            // non-null bundle.
            requireArguments().getBundle(EXTRA_ARGUMENTS)?.let { intent.putExtra(EXTRA_ARGUMENTS, it) }
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            // The broadcast is sent before the sheet closes.
            close()
        }

        private fun close() {
            // Pops through the navigation delegate. When navigationDelegateOrNull yields null, the
            // parent fragment manager's back stack is popped instead.
            navigationDelegateOrNull?.popBackStack() ?: parentFragmentManager.popBackStack()
        }
    }
}
