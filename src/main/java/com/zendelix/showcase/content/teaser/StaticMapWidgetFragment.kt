/*
 * Shows a static map image for one object, with an optional title and text; tapping the map opens
 * a map-and-list module over a set of object ids. newInstance stores the title, text, main id and
 * id list as arguments. onCreateView reads them in separate passes: load the image, show the
 * title, attach the click handler, then set the text. The title pass fills a local variable that
 * the click handler later passes to the module.
 */
package com.zendelix.showcase.content.teaser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.modules.MapListModuleFragment

class StaticMapWidgetFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewHolder: LayoutHolder = LayoutHolder.inflate(R.layout.fragment_static_map_widget,
            inflater, container)

        val imageView = viewHolder.find<ImageView>(
            R.id.static_map_fragment_image)

        arguments?.apply {
            // The map is loaded only when ooi_id is present; the Glide model is a StaticMapImage
            // built from that id.
            getString("ooi_id")?.let { id ->
                OAGlide.with(this@StaticMapWidgetFragment)
                    .load(StaticMapImage.builder(id).build())
                    .into(imageView)
            }
        }

        // This stays null when there is no header_title, and the click handler then passes a null
        // title.
        var title: String? = null
        arguments?.apply {
            getString("header_title")?.let {
                val titleTextView = viewHolder.find<TextView>(
                    R.id.static_map_fragment_title)
                // The view is made visible first, then setTextOrHide receives the same title.
                titleTextView.visibility = View.VISIBLE
                TextViewUtils.setTextOrHide(titleTextView, it)

                title = it
            }
        }

        arguments?.apply {
            // The map becomes clickable only when an id list was stored.
            getStringArray("ooi_id_list")?.let { ids ->
                imageView.setOnClickListener {
                    // The module opens with MAP before LIST in its navigation items. Its list is a
                    // snippet list with the bookmark menu, filled with the stored ids in order.
                    // The title is read when tapped, not when this handler is attached.
                    navigator().navigate(
                        MapListModuleFragment.createWithItems(title, false,
                            arrayOf(MapListModuleFragment.NavigationItem.MAP,
                                MapListModuleFragment.NavigationItem.LIST),
                            SnippetListFragment.newBuilder().setActionMenus(
                                R.menu.bookmark_menu)
                                .setListIds(ids.toList())), null)
                }
            }
        }

        val textView = viewHolder.find<TextView>(
            R.id.static_map_fragment_text)
        val text = arguments?.getString("text")
        TextViewUtils.setTextOrHide(textView, text)

        return viewHolder.view
    }

    companion object {
        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetMapItem): StaticMapWidgetFragment {
            return StaticMapWidgetFragment().apply {
                val args = Bundle().apply {
                    putString("header_title", pageWidgetButtonItem.title)
                    putString("text", pageWidgetButtonItem.htmlText)
                    putString("ooi_id", pageWidgetButtonItem.id)
                    // dataIds is converted with CollectionUtils.asIdList and then to an array,
                    // because the Bundle holds it as a String array.
                    putStringArray("ooi_id_list",
                        CollectionUtils.asIdList(pageWidgetButtonItem.dataIds).toTypedArray())
                }

                arguments = args
            }
        }
    }
}
