/*
 * Lets the user pick any subset of eight compass directions through checkboxes, mirrors the picks
 * on a child ExpositionView and tells registered listeners about each change. A tap runs the
 * checkbox's change listener into applyExposition, which updates the picture, then the
 * selectedExpositions set, then every listener, in that order. setExpositions works the other way:
 * syncCheckBox writes the set and the picture, then sets the checkbox. Because a CheckBox fires
 * its change listener when its checked state actually changes, that write re-enters
 * applyExposition and notifies listeners once for each box whose state flipped.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Exposition

class EditExpositionView : CoordinatorLayout {

    /**
     * Changed in place and handed to listeners as this same object, so a listener that keeps the
     * reference sees later changes; because it is a hash set, adding the same direction again
     * changes nothing.
     */
    private val selectedExpositions = hashSetOf<Exposition>()

    private var northCheckBox: CheckBox? = null
    private var northEastCheckBox: CheckBox? = null
    private var eastCheckBox: CheckBox? = null
    private var southEastCheckBox: CheckBox? = null
    private var southCheckBox: CheckBox? = null
    private var southWestCheckBox: CheckBox? = null
    private var westCheckBox: CheckBox? = null
    private var northWestCheckBox: CheckBox? = null

    private var expositionView: ExpositionView? = null
    private val listeners = mutableListOf<ExpositionListener>()

    /**
     * Only the constructor that takes an AttributeSet exists, so the view is meant to be created
     * from a layout.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflates into this view, so the findViewById calls below search the inflated children; a
        // missing id leaves its field null, and the safe calls then skip that direction.
        CoordinatorLayout.inflate(context, R.layout.view_edit_exposition, this)

        // Checkbox ids are named by degrees, clockwise from 0 for north to 315 for north-west.
        northCheckBox = findViewById(R.id.check_box_0)
        northEastCheckBox = findViewById(R.id.check_box_45)
        eastCheckBox = findViewById(R.id.check_box_90)
        southEastCheckBox = findViewById(R.id.check_box_135)
        southCheckBox = findViewById(R.id.check_box_180)
        southWestCheckBox = findViewById(R.id.check_box_225)
        westCheckBox = findViewById(R.id.check_box_270)
        northWestCheckBox = findViewById(R.id.check_box_315)

        northCheckBox?.setOnCheckedChangeListener { _, isChecked -> applyExposition(Exposition.NORTH, isChecked) }
        northEastCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            applyExposition(
                Exposition.NORTH_EAST,
                isChecked
            )
        }
        eastCheckBox?.setOnCheckedChangeListener { _, isChecked -> applyExposition(Exposition.EAST, isChecked) }
        southEastCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            applyExposition(
                Exposition.SOUTH_EAST,
                isChecked
            )
        }
        southCheckBox?.setOnCheckedChangeListener { _, isChecked -> applyExposition(Exposition.SOUTH, isChecked) }
        southWestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            applyExposition(
                Exposition.SOUTH_WEST,
                isChecked
            )
        }
        westCheckBox?.setOnCheckedChangeListener { _, isChecked -> applyExposition(Exposition.WEST, isChecked) }
        northWestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            applyExposition(
                Exposition.NORTH_WEST,
                isChecked
            )
        }
        expositionView = findViewById(R.id.exposition_view)
    }

    private fun applyExposition(exposition: Exposition, checked: Boolean) {
        expositionView?.setExposition(exposition, checked)

        if (checked) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }

        // Listeners are called in the order they were added, and a listener added twice is called
        // twice.
        listeners.forEach { listener -> listener.onExpositionsChanged(selectedExpositions) }
    }

    @Suppress("unused")
    fun setExpositions(expositions: Set<Exposition>, animate: Boolean) {

        // The animate flag is not used. Listed expositions are checked and all others are cleared.
        listOf(
            Exposition.NORTH, Exposition.NORTH_EAST, Exposition.EAST, Exposition.SOUTH_EAST,
            Exposition.SOUTH, Exposition.SOUTH_WEST, Exposition.WEST, Exposition.NORTH_WEST
        ).forEach { exposition ->
            syncCheckBox(exposition, exposition in expositions)
        }
    }

    /**
     * Unlike applyExposition, this does not notify listeners itself; any notification comes from
     * the checkbox listener when setting isChecked changes the box's state. Setting a box to the
     * value it already has fires nothing, so unchanged directions stay silent.
     */
    private fun syncCheckBox(exposition: Exposition, checked: Boolean) {
        expositionView?.setExposition(exposition, checked)

        if (checked) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }

        when (exposition) {
            Exposition.NORTH -> northCheckBox?.isChecked = checked
            Exposition.NORTH_EAST -> northEastCheckBox?.isChecked = checked
            Exposition.EAST -> eastCheckBox?.isChecked = checked
            Exposition.SOUTH_EAST -> southEastCheckBox?.isChecked = checked
            Exposition.SOUTH -> southCheckBox?.isChecked = checked
            Exposition.SOUTH_WEST -> southWestCheckBox?.isChecked = checked
            Exposition.WEST -> westCheckBox?.isChecked = checked
            Exposition.NORTH_WEST -> northWestCheckBox?.isChecked = checked
        }
    }

    @Suppress("unused")
    fun addListener(newListener: ExpositionListener) {

        listeners.add(newListener)
    }

    interface ExpositionListener {

        fun onExpositionsChanged(expositions: Set<Exposition>)
    }
}
