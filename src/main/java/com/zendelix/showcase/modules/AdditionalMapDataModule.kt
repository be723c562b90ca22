/*
 * Hosts a map fragment and a list of recently viewed basket items as hidden child fragments in one
 * container, and uses tab tags to show one and hide the other. onCreateView finds or creates both
 * children, builds two tabs and attaches a listener that calls switchContent with the tab's tag.
 * The selected tab index is saved on state save and reselected on recreation, and this reselection
 * is what first reveals a child. The tab bar itself is set to GONE, so after creation only the
 * restored selection decides which child is visible.
 */
package com.zendelix.showcase.modules

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.BasketOoiDataSource
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.map.MyMapFragment

class AdditionalMapDataModule : NavigationRequest() {

    private var mapFragment: MyMapFragment? = null

    private var additionalContentFragment: SnippetListFragment? = null

    private var tabLayout: TabLayout? = null

    companion object Factory {

        @JvmStatic
        fun newInstance(): AdditionalMapDataModule {
            val args = Bundle()

            // The title id travels in the arguments bundle for the NavigationRequest base to read.
            args.putInt("module_title_id", R.string.map_mapContentPanel)

            val fragment = AdditionalMapDataModule()
            fragment.arguments = args

            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_additional_map_data_module, inflater, container)
        val toolbar = layoutHolder.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Looking up by tag first reuses a child the fragment manager restored after recreation,
        // instead of adding a duplicate.
        var mapFragment = childFragmentManager.findFragmentByTag("my_map_fragment") as? MyMapFragment
        // If canExecuteTransaction fails here, the field stays null and switchContent later does
        // nothing.
        if (mapFragment == null && canExecuteTransaction(this)) {
            mapFragment = MyMapFragment.newInstance()
            // commitNow adds the child synchronously and hidden, so it already exists when the
            // initial tab selection calls switchContent.
            mapFragment?.let {
                childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it, "my_map_fragment")
                        .hide(it)
                        .commitNow()
            }
        }
        this.mapFragment = mapFragment

        var additionalContentFragment = childFragmentManager.findFragmentByTag("additional_content_fragment") as? SnippetListFragment
        if (additionalContentFragment == null && canExecuteTransaction(this)) {

            // The list is fed from the recently viewed basket, addressed by its local id.
            additionalContentFragment = SnippetListFragment.newBuilder().setDataSource(BasketOoiDataSource(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)).build()

            additionalContentFragment?.let {
                childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it, "additional_content_fragment")
                        .hide(it)
                        .commitNow()
            }
        }
        this.additionalContentFragment = additionalContentFragment

        tabLayout = layoutHolder.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout?.let { tabLayout ->

            tabLayout.newTab()?.setCustomView(createTabView())?.setTag("my_map_fragment")?.run {
                tabLayout.addTab(this)
            }

            // Remove TODO message as soon as data is ready!
            tabLayout.newTab()?.setText("Additional Content (TODO)")?.setTag("additional_content_fragment")?.run {
                tabLayout.addTab(this)
            }
        }

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Adding the first tab to an empty TabLayout already selects it, before this listener
            // exists, so reselection must also switch content for the initial select() call to
            // take effect.
            override fun onTabSelected(tab: TabLayout.Tab) = switchContent(tab.tag)

            override fun onTabReselected(tab: TabLayout.Tab) = switchContent(tab.tag)

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

        })

        // Example: on first creation the index is 0, and select() on the already selected map tab
        // fires onTabReselected, which shows the map; a saved index of 1 fires onTabSelected,
        // which shows the additional content.
        val savedTabIndex = if (savedInstanceState != null) {
            savedInstanceState.getInt("current_tab_index", 0)
        } else 0
        tabLayout?.getTabAt(savedTabIndex)?.select()

        tabLayout?.visibility = View.GONE

        toolbar.title = getString(R.string.basket_myMapTitle)

        // The icon view is appended to the toolbar after the title is set.
        val imageView = ImageView(toolbar.context)
        imageView.setImageDrawable(ContextCompat.getDrawable(toolbar.context, R.drawable.ic_pro_app_bar_24dp))

        toolbar.addView(imageView)

        setupContainer(layoutHolder.findViewById(R.id.fragment_container))

        return layoutHolder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The elvis fallback covers only a null tabLayout; if no tab is selected, the saved value
        // is TabLayout's own selectedTabPosition.
        outState.putInt("current_tab_index", tabLayout?.selectedTabPosition ?: 0)
        super.onSaveInstanceState(outState)
    }

    private fun switchContent(tag: Any?) {
        // The transaction guard comes first, so a tab event at a time when transactions are not
        // allowed changes nothing.
        if (!canExecuteTransaction(this)) {
            return
        }

        // Both children must be non-null; any tag other than the map tag shows the additional
        // content.
        mapFragment?.let { mapFragment ->
            additionalContentFragment?.let { additionalContentFragment ->
                if (tag == "my_map_fragment") {
                    childFragmentManager.beginTransaction()
                            .show(mapFragment)
                            .hide(additionalContentFragment)
                            .commit()
                } else {
                    childFragmentManager.beginTransaction()
                            .show(additionalContentFragment)
                            .hide(mapFragment)
                            .commit()
                }
            }
        }
    }

    private fun createTabView() =
            TextView(context).apply {
                // setTextAppearance with only a style id exists from API 23, and older versions
                // need the overload that takes a Context.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    this.setTextAppearance(com.zendelix.skyline.R.style.TextAppearance_Design_Tab)
                } else {
                    this.setTextAppearance(this.context, com.zendelix.skyline.R.style.TextAppearance_Design_Tab)
                }

                this.text = getString(R.string.basket_myMapTitle)
                this.gravity = Gravity.CENTER
                this.ellipsize = TextUtils.TruncateAt.END
                this.maxLines = 1
                // The icon is placed at the end side of the text, so it stays after the label in
                // right-to-left layouts too.
                this.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0)
            }

}
