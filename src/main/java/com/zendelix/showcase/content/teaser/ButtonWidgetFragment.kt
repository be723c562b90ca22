/*
 * Shows a page widget made of an optional header, a text block and a button that opens a URL.
 * newInstance flattens a PageWidgetButtonItem into four string arguments, and onCreateView reads
 * the same keys back. On click, IntentFactory is first asked for an intent for the URL, which is
 * started directly; if it returns null, the URL opens in WebViewModule through the fragment's
 * navigator.
 */
package com.zendelix.showcase.content.teaser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewModule

class ButtonWidgetFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewHolder: LayoutHolder = LayoutHolder.inflate(R.layout.fragment_button_widget,
            inflater, container)

        // The title view is shown only when header_title is non-null; otherwise it keeps its
        // layout default.
        arguments?.apply {
            getString("header_title")?.let {
                viewHolder.find<TextView>(R.id.button_fragment_title).apply {
                    text = it
                    visibility = View.VISIBLE
                }
            }
        }

        val textView = viewHolder.find<TextView>(R.id.button_fragment_text)
        // The text is passed to TextViewUtils.setTextOrHide, even when it is null.
        TextViewUtils.setTextOrHide(textView, arguments?.getString("text"))

        val button = viewHolder.find<StandardButton>(R.id.button_fragment_button)
        val buttonText = arguments?.getString("button_text")
        val buttonUrl = arguments?.getString("button_url")
        button.text = buttonText
        // The elvis fallback runs only when createIntentForUrl returns null; once an intent
        // exists, startActivity runs and the web view is skipped.
        button.setOnClickListener {
            IntentFactory
                .createIntentForUrl(context, buttonUrl)
                ?.let { intent ->
                    startActivity(intent)
                } ?: navigator().navigate(WebViewModule.newInstance(buttonUrl), null)
        }

        return viewHolder.view
    }

    companion object {
        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetButtonItem): ButtonWidgetFragment {
            // These keys must match the ones read in onCreateView, or the fields arrive as null.
            val args = Bundle().apply {
                putString("header_title", pageWidgetButtonItem.title)
                putString("text", pageWidgetButtonItem.htmlText)
                putString("button_text", pageWidgetButtonItem.buttonText)
                putString("button_url", pageWidgetButtonItem.buttonUrl)
            }

            return ButtonWidgetFragment().apply {
                arguments = args
            }
        }
    }
}
