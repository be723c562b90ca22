/*
 * A fragment that shows one page teaser. newInstance flattens a PageWidgetTeaserItem into the
 * arguments Bundle under string keys, and onCreateView reads the same keys back, so a key renamed
 * in one place must be renamed in the other. The view fills the title, text and image, builds a
 * themed button in code and appends it to the content column. A background color also moves the
 * image below the content, and on tablets it lines the image and content up side by side in the
 * order set by align_right.
 */
package com.zendelix.showcase.content.teaser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.modules.WebViewModule

class TeaserWidgets : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_teaser_widget, inflater, container)

        val containerLayout = holder.findViewById<ConstraintLayout>(R.id.teaser_widget_container)
        val contentLayout = holder.findViewById<LinearLayout>(R.id.teaser_widget_content)
        val titleView = holder.findViewById<TextView>(R.id.teaser_widget_title)
        val textView = holder.findViewById<TextView>(R.id.teaser_widget_text)
        val imageView = holder.findViewById<ImageView>(R.id.teaser_widget_image)
        // The image is read with BundleUtils under the same key that newInstance stores through
        // BundleUtils.put.
        val image = BundleUtils.getImage(arguments, "image")

        if (image != null) {
            val oaImage = OAImage.builder(image).build()
            OAGlide.with(this).load(oaImage).into(imageView)
        }

        TextViewUtils.setTextOrHide(titleView, arguments?.getString("header_title"))
        TextViewUtils.setTextOrHide(textView, arguments?.getString("text"))

        var buttonStyle = R.style.AppTheme_Base_Gray3FButton
        // A missing flag counts as false. When the flag is set, the title and text turn white and
        // the button switches to the white style.
        if (arguments?.getBoolean("text_color_light", false) == true) {
            val color = ContextCompat.getColor(requireContext(), R.color.oa_white)
            titleView.setTextColor(color)
            textView.setTextColor(color)
            buttonStyle = R.style.AppTheme_Base_WhiteButton
        }

        val context: Context = requireContext()
        // Wrapping the context applies the chosen style as the button's theme.
        val button = StandardButton(ContextThemeWrapper(context, buttonStyle), null)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val margin = DisplayUtils.dpToPxInt(context, 12f)
        // This sets 12 dp on the left and right, and none above or below.
        layoutParams.setMargins(margin, 0, margin, 0)
        button.layoutParams = layoutParams
        val buttonUrl = arguments?.getString("button_url")
        button.text = arguments?.getString("button_text")
        // An intent from IntentFactory is started directly. When IntentFactory returns null, the
        // URL opens in the in-app web view module instead.
        button.setOnClickListener {
            val intent = IntentFactory.createIntent(this@TeaserWidgets.context, buttonUrl)
            if (intent != null) {
                startActivity(intent)
            } else {
                navigator().showModule(WebViewModule.newInstance(buttonUrl), null)
            }
        }

        // The button is added as the last child of the content column.
        contentLayout.addView(button)

        val color = arguments?.getString("color")
        // The params are changed in place and then set back on the view, which requests a new
        // layout with the new constraints.
        val imageLayoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        if (color != null) {
            containerLayout.setBackgroundColor(ColorParser.parse(color))
            // With a background color, the image is constrained below the content.
            imageLayoutParams.topToBottom = R.id.teaser_widget_content
        }
        imageView.layoutParams = imageLayoutParams

        if (DeviceUtils.isTablet(requireContext()) && color != null) {
            val textViewLayoutParams = contentLayout.layoutParams as ConstraintLayout.LayoutParams
            // align_right puts the content at the start and the image at the end; otherwise the
            // image comes first. Each side clears its parent-edge constraint with UNSET so the two
            // rules do not pull the view both ways.
            if (arguments?.getBoolean("align_right") == true) {
                textViewLayoutParams.endToStart = R.id.teaser_widget_image
                textViewLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                imageLayoutParams.startToEnd = R.id.teaser_widget_content
                imageLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            } else {
                imageLayoutParams.endToStart = R.id.teaser_widget_content
                imageLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                textViewLayoutParams.startToEnd = R.id.teaser_widget_image
                textViewLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            }
            imageView.layoutParams = imageLayoutParams
            contentLayout.layoutParams = textViewLayoutParams
        }

        return holder.containerView
    }

    companion object {
        @JvmStatic
        fun newInstance(pageWidgetTeaserItem: PageWidgetTeaserItem): TeaserWidgets {
            // Strings are put in directly, so a null in the item is stored as null and read back
            // as null.
            val arguments = Bundle().apply {
                putString("header_title", pageWidgetTeaserItem.title)
                putString("text", pageWidgetTeaserItem.htmlText)
                putString("button_text", pageWidgetTeaserItem.buttonText)
                putString("button_url", pageWidgetTeaserItem.buttonUrl)
                putString("color", pageWidgetTeaserItem.backgroundColor)
            }
            // The booleans go into the Bundle returned by BundleUtils.put, and that Bundle becomes
            // the fragment's arguments.
            val imageArguments = BundleUtils.put(arguments, "image", pageWidgetTeaserItem.image)
            imageArguments.putBoolean("text_color_light", pageWidgetTeaserItem.isTextColorLight)
            // Only Appearance.RIGHT yields true; any other appearance gives the image-first tablet
            // layout.
            imageArguments.putBoolean("align_right", pageWidgetTeaserItem.appearance == PageWidgetTeaserItem.Appearance.RIGHT)
            val fragment = TeaserWidgets()
            fragment.arguments = imageArguments
            return fragment
        }
    }
}
