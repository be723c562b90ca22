package com.zendelix.showcase.framework

/** Tells the page when the child entry with the tag (see [withTag]) has been popped. */
class BackStackTagListener(private val page: NavigationRequest) : FragmentBackStackListener(page) {

    fun withTag(tag: String) = apply { forTag(tag) }

    override fun onTagBackStackChanged(tag: String?, topTag: String?, count: Int, currentCount: Int) {
        if (currentCount < 0) page.onTaggedFragmentRemoved()
    }
}
