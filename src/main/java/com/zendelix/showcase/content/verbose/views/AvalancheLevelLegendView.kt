/*
 * Shows a collapsible legend entry for one avalanche level, where a clickable header toggles a
 * details block holding four description texts. The header TextView carries two compound
 * drawables: an icon on the left set by loadIcon and an up or down arrow on the right set by
 * setExpanded. Each of those methods rewrites one side and copies the other side from the current
 * drawables, so neither is lost. setHeaderText can turn the header into a plain label by
 * collapsing the details, removing the click listener and dropping the arrow.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.showcase.content.gallery.ImageLoader

class AvalancheLevelLegendView : LinearLayout {

    /**
     * Child views stay null until inflateViews runs, and every use goes through a safe call, so
     * calls made earlier do nothing.
     */
    private var headerText: TextView? = null
    private var snowpackStabilityText: TextView? = null
    private var triggeringProbabilityText: TextView? = null
    private var consequencesText: TextView? = null
    private var frequencyText: TextView? = null

    private var detailsView: LinearLayout? = null

    /**
     * Holds the current state so that a header click can invert it; it starts collapsed.
     */
    private var expanded = false

    constructor(context: Context) : super(context) {
        inflateViews(context)
    }

    @JvmOverloads
    fun inflateViews(
        context: Context,
        attrs: AttributeSet? = null
    ) {
        inflate(context, R.layout.view_avalanche_level_legend, this)
        headerText = findViewById(R.id.avalanche_region_header)
        detailsView = findViewById(R.id.avalanche_region_details)
        snowpackStabilityText = findViewById(R.id.avalanche_level_legend_snowpack_stability)
        triggeringProbabilityText = findViewById(R.id.avalanche_level_legend_triggering_probability)
        consequencesText = findViewById(R.id.avalanche_level_legend_consequences_for_persons)
        frequencyText = findViewById(R.id.avalanche_level_legend_frequency)

        headerText?.setOnClickListener { setExpanded(!expanded) }
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        // Index 0 of compoundDrawables is the left drawable, and it is kept so the icon survives
        // the arrow change.
        val oldDrawable = headerText?.compoundDrawables?.getOrNull(0)
        if (expanded) {
            detailsView?.visibility = View.VISIBLE
            headerText?.setCompoundDrawablesWithIntrinsicBounds(
                oldDrawable,
                null,
                context.getDrawable(R.drawable.ic_arrowhead_up_16dp),
                null
            )
        } else {
            detailsView?.visibility = View.GONE
            headerText?.setCompoundDrawablesWithIntrinsicBounds(
                oldDrawable,
                null,
                context.getDrawable(R.drawable.ic_arrowhead_down_16dp),
                null
            )
        }
    }

    /**
     * Each argument is a string resource id resolved through getString, which throws if the id is
     * not a string resource.
     */
    fun setLegendTexts(
        headerString: Int,
        snowpackStabilityString: Int,
        triggeringProbabilityString: Int,
        consequencesString: Int,
        frequencyString: Int
    ) {
        headerText?.text = context.resources.getString(headerString)
        snowpackStabilityText?.text = context.resources.getString(snowpackStabilityString)
        triggeringProbabilityText?.text = context.resources.getString(triggeringProbabilityString)
        consequencesText?.text = context.resources.getString(consequencesString)
        frequencyText?.text = context.resources.getString(frequencyString)
    }

    fun setHeaderText(headerString: Int, disableExpand: Boolean) {
        headerText?.text = context.resources.getString(headerString)
        // setExpanded(false) has to run first because it puts the down arrow back, and the lines
        // after it strip that arrow while keeping the left icon.
        if (disableExpand) {
            setExpanded(false)
            headerText?.setOnClickListener(null)
            val oldDrawable = headerText?.compoundDrawables?.getOrNull(0)
            headerText?.setCompoundDrawablesWithIntrinsicBounds(oldDrawable, null, null, null)
        }
    }

    fun loadIcon(resourceId: Int) {
        // Glide loads the icon asynchronously, and when it is ready it becomes the left drawable.
        // The right drawable, index 2, is read at that moment, so an expand or collapse that
        // happened during the load is kept.
        ImageLoader.loadAvalancheIcon(context, OAGlide.with(this as View), resourceId, resourceId, null)
            .into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    headerText?.setCompoundDrawablesWithIntrinsicBounds(
                        resource,
                        null,
                        headerText?.compoundDrawables?.getOrNull(2),
                        null
                    )
                }
            })
    }
}
