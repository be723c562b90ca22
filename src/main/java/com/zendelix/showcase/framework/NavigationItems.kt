/*
 * Shows a scrolling column of titled rows, some with icons, built from entries kept in the
 * fragment's arguments, and opens the entry that is tapped. newInstance flattens each
 * NavigationItem into a Bundle with toBundle, and onCreateView rebuilds them with fromBundle, so
 * the whole list lives in the arguments. open creates the target by class name through the
 * activity's fragment factory. It then either shows the target as a dialog or hands it to the
 * navigator, and closeOnOpen makes the list go back afterwards.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A page that lists several pages (or dialogs) by title, e.g. the documents of a facility; a tap
 * opens the chosen one.
 */
class NavigationItems : NavigationRequest() {

    /** One entry: its title and icon, the page class to open and that page's arguments. */
    data class NavigationItem(
        val title: String,
        @DrawableRes val icon: Int?,
        val fragmentClass: Class<out Fragment>,
        val arguments: Bundle?,
        /** Whether this list closes when the entry is opened. */
        val closeOnOpen: Boolean,
    ) {
        /**
         * A missing icon is stored as 0 and the class only by its name. fromBundle reverses both,
         * so a stored 0 always comes back as no icon.
         */
        fun toBundle() = Bundle().apply {
            putString("title", title)
            putInt("icon", icon ?: 0)
            putString("class", fragmentClass.name)
            putBundle("arguments", arguments)
            putBoolean("close", closeOnOpen)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        requireArguments().getParcelableArrayList<Bundle>(ARG_ITEMS).orEmpty().map { fromBundle(it) }.forEach { item ->
            list.addView(TextView(requireContext()).apply {
                text = item.title
                // 16dp turned into pixels, e.g. 32 px at a display density of 2.
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                item.icon?.let { setCompoundDrawablesRelativeWithIntrinsicBounds(it, 0, 0, 0) }
                setOnClickListener {
                    open(requireActivity(), navigator(), item)
                    // open runs first, and the list only goes back after it, for entries with
                    // closeOnOpen.
                    if (item.closeOnOpen) navigateBack()
                }
            })
        }
        setTitle(requireArguments().getString(ARG_TITLE))
        return ScrollView(requireContext()).apply { addView(list) }
    }

    companion object {
        private const val ARG_TITLE = "navigation_items_title"
        private const val ARG_ITEMS = "navigation_items"

        @JvmStatic
        fun createItem(title: String, @DrawableRes icon: Int?, fragmentClass: Class<out Fragment>, arguments: Bundle?, closeOnOpen: Boolean) =
            NavigationItem(title, icon, fragmentClass, arguments, closeOnOpen)

        @JvmStatic
        fun newInstance(title: String?, items: List<NavigationItem>) = NavigationItems().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putParcelableArrayList(ARG_ITEMS, ArrayList(items.map { it.toBundle() }))
            }
        }

        /**
         * Throws when the class name is absent (the !!) or cannot be loaded. The cast to a
         * Fragment class is not checked here.
         */
        @Suppress("UNCHECKED_CAST")
        private fun fromBundle(b: Bundle) = NavigationItem(
            b.getString("title").orEmpty(), b.getInt("icon").takeIf { it != 0 },
            Class.forName(b.getString("class")!!) as Class<out Fragment>, b.getBundle("arguments"), b.getBoolean("close"))

        /** Opens the entry: a dialog is shown over the activity, a page is navigated to. */
        @JvmStatic
        fun open(activity: FragmentActivity, navigator: BaseFragment.NavigationDelegate, item: NavigationItem) {
            // Created by name through the activity's fragment factory and class loader, then given
            // the entry's own arguments, which may be null.
            val fragment = activity.supportFragmentManager.fragmentFactory.instantiate(activity.classLoader, item.fragmentClass.name)
            fragment.arguments = item.arguments
            // A DialogFragment is shown with the entry's title as its fragment tag; any other
            // fragment goes to navigateTo with null as its second argument.
            if (fragment is DialogFragment) {
                fragment.show(activity.supportFragmentManager, item.title)
            } else {
                navigator.navigateTo(fragment, null)
            }
        }
    }
}
