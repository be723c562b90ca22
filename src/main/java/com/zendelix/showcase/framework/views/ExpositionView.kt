/*
 * Draws an exposition figure by showing one image for each selected direction out of eight and
 * hiding the rest. initViews inflates the layout and caches the eight images once. setExposition
 * toggles a single direction and hideAll clears every one, while setExpositions combines them to
 * replace the whole state. EditExpositionView drives this view through setExposition as its
 * checkboxes change.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Exposition

class ExpositionView : CoordinatorLayout {

    private var northImage: ImageView? = null
    private var northEastImage: ImageView? = null
    private var eastImage: ImageView? = null
    private var southEastImage: ImageView? = null
    private var southImage: ImageView? = null
    private var southWestImage: ImageView? = null
    private var westImage: ImageView? = null
    private var northWestImage: ImageView? = null

    /**
     * Both constructors run the same initViews, so instances created in code and instances
     * inflated from a layout get the same children.
     */
    constructor(context: Context) : super(context) {

        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        initViews(context)
    }

    private fun initViews(context: Context) {
        CoordinatorLayout.inflate(context, R.layout.view_exposition, this)

        northImage = findViewById(R.id.exposition_0)
        northEastImage = findViewById(R.id.exposition_45)
        eastImage = findViewById(R.id.exposition_90)
        southEastImage = findViewById(R.id.exposition_135)
        southImage = findViewById(R.id.exposition_180)
        southWestImage = findViewById(R.id.exposition_225)
        westImage = findViewById(R.id.exposition_270)
        northWestImage = findViewById(R.id.exposition_315)
    }

    @Suppress("unused")
    fun setExpositions(expositions: Set<Exposition>, animate: Boolean) {

        // Every listed direction is shown, whatever the animate flag.
        // Directions not in the set are hidden.
        hideAll()
        // Because hideAll runs first, an empty set leaves all eight images hidden, and a set of
        // NORTH and SOUTH ends with exactly those two visible.
        expositions.forEach { exposition ->
            setExposition(exposition, true)
        }
    }

    fun setExposition(exposition: Exposition, checked: Boolean) {
        // GONE rather than INVISIBLE takes the image out of layout, so hidden directions take no
        // space.
        val visibility = if (checked) View.VISIBLE else View.GONE
        // The when covers all eight directions; an image whose id was not found stays null, and
        // that direction is skipped.
        when (exposition) {
            Exposition.NORTH -> northImage?.visibility = visibility
            Exposition.NORTH_EAST -> northEastImage?.visibility = visibility
            Exposition.EAST -> eastImage?.visibility = visibility
            Exposition.SOUTH_EAST -> southEastImage?.visibility = visibility
            Exposition.SOUTH -> southImage?.visibility = visibility
            Exposition.SOUTH_WEST -> southWestImage?.visibility = visibility
            Exposition.WEST -> westImage?.visibility = visibility
            Exposition.NORTH_WEST -> northWestImage?.visibility = visibility
        }
    }

    @Suppress("unused")
    fun hideAll() {
        northImage?.visibility = View.GONE
        northEastImage?.visibility = View.GONE
        eastImage?.visibility = View.GONE
        southEastImage?.visibility = View.GONE
        southImage?.visibility = View.GONE
        southWestImage?.visibility = View.GONE
        westImage?.visibility = View.GONE
        northWestImage?.visibility = View.GONE
    }
}
