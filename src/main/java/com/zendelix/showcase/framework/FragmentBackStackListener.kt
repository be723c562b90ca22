package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Watches a fragment's child back stack and reports each change as the previous and the new top
 * entry's name, the entry count and how much it changed (+1 pushed, -1 popped). With [forTag] only
 * changes where that entry comes or goes are reported.
 */
abstract class FragmentBackStackListener(private val fragment: Fragment) : FragmentManager.OnBackStackChangedListener {

    private var filterTag: String? = null
    private var lastTop: String? = null
    private var lastCount = 0

    fun forTag(tag: String) = apply { filterTag = tag }

    override fun onBackStackChanged() {
        val fragmentManager = fragment.childFragmentManager
        val count = fragmentManager.backStackEntryCount
        val top = if (count > 0) fragmentManager.getBackStackEntryAt(count - 1).name else null
        val previousTop = lastTop
        val change = count - lastCount
        lastTop = top
        lastCount = count
        val tag = filterTag
        if (tag == null || tag == previousTop || tag == top) {
            onTagBackStackChanged(previousTop, top, count, change)
        }
    }

    abstract fun onTagBackStackChanged(tag: String?, topTag: String?, count: Int, currentCount: Int)
}

/** The same report with the new top entry as the state and the previous one as the tag ("" for none). */
abstract class BackStackListener(fragment: Fragment) : FragmentBackStackListener(fragment) {
    override fun onTagBackStackChanged(tag: String?, topTag: String?, count: Int, currentCount: Int) =
        onStackChanged(topTag.orEmpty(), tag.orEmpty(), count, currentCount)

    abstract fun onStackChanged(state: String, tag: String, entryCount: Int, reason: Int)
}

/** The same report for the search (suggestion) entries of a page. */
abstract class SearchStackListener(fragment: Fragment) : FragmentBackStackListener(fragment) {
    override fun onTagBackStackChanged(tag: String?, topTag: String?, count: Int, currentCount: Int) =
        onSearchStackChanged(tag, topTag, count, currentCount)

    abstract fun onSearchStackChanged(oldTag: String?, newTag: String?, backStackCount: Int, change: Int)
}
