/*
 * A card that shows a banner. It inflates its layout when constructed and starts hidden. Each bind
 * call either hides the card for a null banner, or fills in the title, text, tinted icon, optional
 * button and background. A tap on the card or on its button passes the banner's button URL to the
 * listener given to setListener.
 */
package com.zendelix.showcase.community.incentives

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.ScreenDensity
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.framework.views.StandardButton

class ViewRangerIncentivesBannerView(
    context: Context,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs), IncentivesBannerContract {

    private lateinit var iconView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var button: StandardButton

    /**
     * Read when a click happens rather than during bind, so a listener set after bind still
     * receives clicks.
     */
    private var listener: ViewRangerBannerListener? = null

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val view = View.inflate(context, R.layout.view_my_page_viewranger_incentive_banner, this)

        iconView = view.findViewById(R.id.incentive_banner_icon)
        titleTextView = view.findViewById(R.id.incentive_banner_title)
        contentTextView = view.findViewById(R.id.incentive_banner_text)
        button = view.findViewById(R.id.incentive_banner_button)
        // The card stays hidden until bind receives a non-null banner.
        visibility = View.GONE
    }

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, banner: ViewRangerBanner?) {
        if (banner == null) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        // The textColorLight flag chooses between the two grays. The chosen color tints the title,
        // the text and the icon.
        val textColorRes =
            if (banner.textColorLight) R.color.oa_gray_e7
            else R.color.oa_gray_27
        val textColor = ContextCompat.getColor(
            context,
            textColorRes
        )

        titleTextView.text = banner.title
        contentTextView.text = banner.text
        titleTextView.setTextColor(textColor)
        contentTextView.setTextColor(textColor)

        // The icon query carries the screen density's raw value and the text color, so the icon is
        // requested for this screen in the text's color.
        val screenDensity = ScreenDensity.fromResources(this.resources)
        // The icon URL is built with a new OAX instance for this view's context
        val iconUrl = OAX(context).platformData().iconFontIconUrl(
            IconFontIconQuery.builder()
                .name(banner.icon.name)
                .color(textColor)
                .densityString(screenDensity.rawValue)
                .build())

        OAGlide.with(this)
            .load(iconUrl)
            .into(iconView)

        // The button needs both a non-empty URL and non-blank text; otherwise it is hidden and no
        // click listener is left on the card.
        if (banner.buttonUrl.isNullOrEmpty() || banner.buttonText.isNullOrBlank()) {
            button.visibility = View.GONE
            setOnClickListener(null)
        } else {
            button.visibility = View.VISIBLE
            button.text = banner.buttonText

            // buttonUrl is read again when the click happens and is null-checked there, because it
            // is a nullable property.
            val buttonOnClickListener = OnClickListener {
                val buttonUrl = banner.buttonUrl

                if (buttonUrl != null) {
                    listener?.onButtonUrlClick(buttonUrl)
                }
            }

            // The card and the button share one listener, so a tap anywhere on the card acts like
            // the button.
            setOnClickListener(buttonOnClickListener)
            button.setOnClickListener(buttonOnClickListener)
        }

        val bgColor = ColorParser.parseColor(banner.bgColor)

        // When ColorParser returns null, setBackgroundColor is not called and the card keeps its
        // current background.
        if (bgColor != null)
            setBackgroundColor(bgColor)
    }

    override fun setListener(listener: ViewRangerBannerListener) {
        this.listener = listener
    }
}
