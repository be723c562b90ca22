/*
 * Shows a divider with an optional icon and an optional upper-cased title. newInstance stores the
 * item's title and icon name as arguments. When an icon name is present, onCreateView builds an
 * icon-font URL from that name, the link color and the screen density, then loads it through Glide
 * into the divider icon.
 */
package com.zendelix.showcase.content.teaser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.ScreenDensity
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.framework.BaseFragment
import java.util.Locale

class DividerWidgetFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewHolder = LayoutHolder.inflate(R.layout.fragment_divider_widget,
            inflater, container)

        arguments?.apply {
            // No icon request is made when icon_font_icon is null, and the icon view keeps its
            // layout default.
            getString("icon_font_icon")?.let {
                // The density's rawValue goes into the query as densityString.
                val density = ScreenDensity.fromResources(resources)

                // The color is resolved here to a packed ARGB int from customer_colors__link
                // before being passed to the query.
                OAX(requireContext()).platformData().iconFontIconUrl(
                    IconFontIconQuery.builder()
                        .name(it)
                        .color(ContextCompat.getColor(requireContext(), R.color.customer_colors__link))
                        .densityString(density.rawValue)
                        .build()
                ).let { iconUrl ->
                    OAGlide.with(this@DividerWidgetFragment).load(iconUrl).into(
                        viewHolder.find<ImageView>(R.id.divider_widget_icon)
                    )
                }
            }
        }

        viewHolder.find<TextView>(R.id.divider_widget_title).apply {
            arguments?.apply {
                getString("header_title")?.let {
                    // Upper-casing uses the device's default locale, so results can differ by
                    // locale; for example, a Turkish locale maps "i" to dotted "İ".
                    text = it.uppercase(Locale.getDefault())
                    visibility = View.VISIBLE
                }
            }
        }

        return viewHolder.view
    }

    companion object {
        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetDividerItem): DividerWidgetFragment {
            return DividerWidgetFragment().apply {
                val args = Bundle().apply {
                    putString("header_title", pageWidgetButtonItem.title)
                    // Only the icon's name is stored; onCreateView rebuilds the full URL from it.
                    putString("icon_font_icon", pageWidgetButtonItem.icon.name)
                }

                arguments = args
            }
        }
    }
}
