/*
 * Builds a block with a header (title, subtitle, small and large see-all buttons, help button)
 * above up to two SnippetListFragment children in the top and bottom containers. onCreateView
 * reads the header settings from the arguments bundle and builds the top list from that same
 * bundle. It builds the bottom list from a nested bundle stored under
 * "ARG_SECOND_SNIPPET_BUILDER", which SnippetFragmentBuilder writes. The children report their
 * load outcome through onSnippetsLoaded, keyed by their transaction tags. When auto_hide_if_empty
 * is set, that callback hides empty lists, and it hides the header once both are empty. See-all
 * taps go to seeAllListener or to the inherited menuListener.
 */
package com.zendelix.showcase.content.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.livecontent.LoadResult

/**
 * Displays a header view for a snippet fragment, together with two instances of a
 * [SnippetListFragment] below it. The snippets to be displayed will also be configured within
 * this fragment.
 */
class SnippetFragment() : Snippet(), SnippetListFragment.SnippetsLoadedListener {

    companion object {
        /**
         * Starts with an empty bottom-list builder, so a block built without setSnippetBuilder
         * gets no bottom list.
         */
        fun newBuilder(): SnippetFragmentBuilder {
            return SnippetFragmentBuilder()
        }

        interface OnSeeAllClickListener {
            fun onSeeAllClicked(fragment: SnippetFragment)
        }
    }

    /**
     * Both children are either recovered from childFragmentManager or newly committed in
     * onCreateView; their tags "fragment_top" and "fragment_bottom" are what onSnippetsLoaded
     * dispatches on.
     */
    private var topFragment: SnippetListFragment? = null
    private var bottomFragment: SnippetListFragment? = null
    /**
     * Set only in onCreateView, so a load callback that arrives before the view exists sees false
     * and changes nothing.
     */
    private var hideIfEmpty = false
    private var headerLayout: ViewGroup? = null
    private var seeAllButtonContainer: View? = null
    /**
     * Checked on every see-all tap; while it is null, taps fall back to menuListener.
     */
    @BaseFragment.ChildListener
    private var seeAllListener: OnSeeAllClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val inflatedView = LayoutHolder.inflate(
            R.layout.fragment_user_baskets_gallery_snippets, inflater, container)
        headerLayout = inflatedView.find<ViewGroup>(R.id.header_layout)
        seeAllButtonContainer = inflatedView.find<View>(R.id.large_see_all_button_container)
        val title = inflatedView.find<TextView>(R.id.header_text_title)
        val subTitle = inflatedView.find<TextView>(R.id.header_text_subtitle)
        val seeAllSmallButton = inflatedView.find<View>(R.id.header_button)
        val seeAllBigButton = inflatedView.find<StandardButton>(R.id.large_see_all_button)
        var newTitle: String? = null
        var newSubTitle: String? = null
        var newShowHeaderButton = true
        var newUseLargePading = true
        // -1 marks both resource ids as not configured; later checks compare against it.
        var newBackgroundColorResId = -1
        var largeButtonTextResId = -1
        var secondSnippetFragmentArgs: Bundle? = null
        // Without arguments, the header button and large padding stay true, but with arguments the
        // missing keys give false for large padding. For example, an empty bundle turns the extra
        // padding off.
        arguments?.let {
            newTitle = it.getString("header_title")
            newSubTitle = it.getString("header_subtitle")
            newShowHeaderButton = it.getBoolean("header_show_button", true)
            hideIfEmpty = it.getBoolean("auto_hide_if_empty", false)
            newUseLargePading = it.getBoolean("use_large_header_padding", false)
            newBackgroundColorResId = it.getInt("background_color_res_id", -1)
            largeButtonTextResId = it.getInt("large_button_text_res_id", -1)
            secondSnippetFragmentArgs = it.getBundle("ARG_SECOND_SNIPPET_BUILDER")
        }
        TextViewUtils.setTextOrHide(title, newTitle)
        TextViewUtils.setTextOrHide(subTitle, newSubTitle)
        if (newUseLargePading) {
            // The same 16 dp pixel value pads the title's top and the subtitle's bottom, keeping
            // the other sides as they were.
            val padding = DisplayUtils.dpToPxInt(requireContext(), 16.0f)
            title.setPadding(title.paddingLeft, padding, title.paddingRight, title.paddingBottom)
            subTitle.setPadding(subTitle.paddingLeft, subTitle.paddingTop, subTitle.paddingRight, padding)
        }
        // header_show_title defaults to true, and null arguments give null rather than false, so
        // the title is hidden only on an explicit false, even when it has text.
        if (arguments?.getBoolean("header_show_title", true) == false) title.visibility = View.GONE
        if (!newShowHeaderButton) {
            seeAllSmallButton.visibility = View.GONE
        } else {
            seeAllSmallButton.setOnClickListener { _ -> onSeeAll() }

            // No title? Move subtitle below the header button
            if (title.visibility == View.GONE) {
                // The cast assumes the subtitle sits in a RelativeLayout; any other parent would
                // throw here.
                val params = subTitle.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.BELOW, R.id.header_button)
                subTitle.layoutParams = params
            }
        }
        inflatedView.find<View>(R.id.header_help_button).apply {
            visibility = if (arguments?.getBoolean("header_show_help") == true) View.VISIBLE else View.GONE
            // getInt yields 0 for a missing key, and takeIf drops it, so no content description is
            // set unless a string id was given.
            arguments?.getInt("header_help_title")?.takeIf { it != 0 }?.let { contentDescription = getString(it) }
            setOnClickListener { menuListener?.onHelpClicked(this@SnippetFragment) }
        }
        // Each tap flips each container on its own state, so two containers that start in
        // different states stay opposite.
        if (arguments?.getBoolean("header_collapsible") == true) {
            headerLayout?.setOnClickListener {
                listOf(R.id.fragment_container_top, R.id.fragment_container_bottom).forEach { id ->
                    inflatedView.find<View>(id).apply { visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE }
                }
            }
        }
        if (largeButtonTextResId != -1) {
            seeAllButtonContainer?.visibility = View.VISIBLE
            seeAllBigButton.setOnClickListener { _ -> onSeeAll() }
            seeAllBigButton.setText(largeButtonTextResId)
        } else {
            seeAllButtonContainer?.visibility = View.GONE
        }
        // The help button and large button are not counted here, so the header can disappear while
        // the help button was meant to show.
        if (title.visibility == View.GONE && subTitle.visibility == View.GONE && seeAllSmallButton.visibility == View.GONE) {
            headerLayout?.visibility = View.GONE
        }
        if (newBackgroundColorResId != -1) {
            inflatedView.root.setBackgroundColor(ContextCompat.getColor(requireContext(), newBackgroundColorResId))
        }

        // After recreation the child manager already holds the restored child, so it is reused
        // instead of adding a second one.
        topFragment = childFragmentManager.findFragmentById(R.id.fragment_container_top) as SnippetListFragment?
        if (topFragment == null && canExecuteTransaction(this)) {
            // The top list reads its configuration from this fragment's own arguments and is
            // skipped when that configuration has no data source.
            topFragment = arguments?.let { SnippetListFragment.builderFrom(it) }?.takeIf { it.dataSource != null }?.build()
            if (topFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_top, topFragment!!, "fragment_top")
                    .commit()
            }
        }

        bottomFragment = childFragmentManager.findFragmentById(R.id.fragment_container_bottom) as SnippetListFragment?
        if (bottomFragment == null && canExecuteTransaction(this)) {
            // The bottom list comes only from the nested bundle; null or data-source-less
            // configurations leave bottomFragment null.
            bottomFragment = secondSnippetFragmentArgs?.let { SnippetListFragment.builderFrom(it) }?.takeIf { it.dataSource != null }?.build()
            if (bottomFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_bottom, bottomFragment!!, "fragment_bottom")
                    .commit()
            }
        }
        bottomFragment?.let {
            it.view?.viewTreeObserver?.addOnGlobalLayoutListener { print(bottomFragment?.view?.visibility) }
        }
        return inflatedView.root
    }

    /** The bottom list's configuration, when it has a data source. */
    val secondSnippetBuilder: SnippetListFragment.Builder?
        get() = arguments?.getBundle("ARG_SECOND_SNIPPET_BUILDER")?.let { SnippetListFragment.builderFrom(it) }?.takeIf { it.dataSource != null }

    /**
     * A block with a second list tells its see-all listener (which opens that list) when it has one; any other block
     * tells its menu listener (which opens its list). One tap opens one page.
     */
    private fun onSeeAll() {
        // secondSnippetBuilder parses the nested bundle again on each tap, so the see-all listener
        // is used only when a bottom list is configured.
        val listener = seeAllListener
        if (listener != null && secondSnippetBuilder != null) listener.onSeeAllClicked(this) else menuListener?.onSnippetMenu(this)
    }

    /**
     * Callback from one of our configured snippet fragments. Each child fragment (there are at
     * max two) will notify their creator of their loading outcome; we react on their visibility.
     */
    override fun onSnippetsLoaded(fragment: SnippetListFragment, pagerData: LoadResult<OoiSnippet>) {
        // Fragments with any other tag are ignored; each known list passes the opposite list as
        // the one to compare against.
        when (fragment.tag) {
            "fragment_top" -> {
                updateSnippetVisibility(fragment, pagerData, bottomFragment)
            }
            "fragment_bottom" -> {
                updateSnippetVisibility(fragment, pagerData, topFragment)
            }
        }
    }

    /**
     * With hideIfEmpty false this does nothing, so lists and header keep the visibility
     * onCreateView gave them.
     */
    private fun updateSnippetVisibility(
        snippetFragment: SnippetListFragment,
        pagerData: LoadResult<OoiSnippet>?,
        other: SnippetListFragment?
    ) {
        if (hideIfEmpty) {
            // A null result and an empty or null element list both count as empty.
            if (pagerData?.allElements.isNullOrEmpty()) {
                snippetFragment.view?.visibility = View.GONE
                // The header only disappears once the other list is known to be empty too, or when
                // there is no other list; if the other list has no view yet, nothing beyond this
                // list is hidden.
                if (other == null || other.view?.visibility == View.GONE) {
                    // Both fragments have no data to show, don't show the header
                    headerLayout?.visibility = View.GONE
                    seeAllButtonContainer?.visibility = View.GONE
                }
            } else {
                snippetFragment.view?.visibility = View.VISIBLE
                // This also shows a header that onCreateView hid for having no title, subtitle or
                // small button.
                headerLayout?.visibility = View.VISIBLE
                // The large button container is only shown when a large button text was configured.
                if ((arguments?.getInt("large_button_text_res_id", -1) ?: -1) != -1) {
                    seeAllButtonContainer?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builder for a [SnippetFragment]. Configure parameters for the header, and provide
     * a [SnippetListFragment.Builder]-instance to configure the actual snippets to show.
     */
    class SnippetFragmentBuilder : Snippet.SnippetBaseBuilder<SnippetFragmentBuilder>() {
        /**
         * toBundle always nests this builder's bundle, even when it has no data source; the
         * fragment then skips the bottom list.
         */
        private var snippetBuilder: SnippetListFragment.Builder = SnippetListFragment.newBuilder()

        fun setSnippetBuilder(snippetBuilder: SnippetListFragment.Builder): SnippetFragmentBuilder {
            this.snippetBuilder = snippetBuilder
            return self()
        }

        /**
         * The base bundle carries the header keys and the top list's configuration; the nested key
         * must match the one onCreateView and secondSnippetBuilder read.
         */
        override fun toBundle(): Bundle {
            val bundle = super.toBundle()
            bundle.putBundle("ARG_SECOND_SNIPPET_BUILDER", snippetBuilder.toBundle())
            return bundle
        }

        override fun build(): SnippetFragment {
            val fragment = SnippetFragment()
            // Configuration travels only through arguments, which Android restores when it
            // recreates the fragment, so onCreateView can rebuild the same header.
            fragment.arguments = toBundle()
            return fragment
        }

        override fun self(): SnippetFragmentBuilder {
            return this
        }
    }
}
