package com.zendelix.showcase.framework

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zendelix.hohetauern.R

/**
 * Gives a page the window's background as its view is placed, so that it covers what lies under it: the activity's map
 * under a page of its page or overlay container, a detail page under its sub-page, the map under a list/map page's
 * list, an editor under its sub-page (which also takes the touches on its blank spots, as the editor's views lie in the
 * same window beneath). A page that shows the map ([NavigationRequest.keepsMapVisible]) and a page with a background of its own stay
 * as they are. MainActivity registers it for all its fragments.
 */
class PageBackground : FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        val container = (v.parent as? View)?.id
        if (container in PAGE_CONTAINERS && v.background == null && (f as? NavigationRequest)?.keepsMapVisible() != true) {
            val color = TypedValue().also { v.context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }
            v.setBackgroundColor(color.data)
            if (container == R.id.fragment_container_sub_module) v.isClickable = true
        }
    }

    private companion object {
        val PAGE_CONTAINERS = setOf(R.id.main_fragment_container, R.id.main_fragment_container_overlay,
            R.id.ooi_detail_page_container, R.id.fragment_container_list, R.id.fragment_container_sub_module)
    }
}
