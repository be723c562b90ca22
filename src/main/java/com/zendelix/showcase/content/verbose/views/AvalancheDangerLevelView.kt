/*
 * Renders an avalanche danger rating as a row of five segment views with a day label and a title,
 * all inflated from one layout into this LinearLayout. The constructor inflates the layout and
 * caches the child views, and setDangerLevel and setTitle depend on that having run.
 * setDangerLevel picks one drawable for the rating and paints it on the lowest segments. The other
 * segments get a plain background whose style depends on whether the day is the active one.
 */
package com.zendelix.showcase.content.verbose.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.membership.setBold

class AvalancheDangerLevelView : LinearLayout {

    /**
     * Container whose background becomes the rounded active style when the day is active.
     */
    private lateinit var wrapper: LinearLayout

    private lateinit var titleText: TextView
    private lateinit var dayText: TextView

    private lateinit var levelOne: View
    private lateinit var levelTwo: View
    private lateinit var levelThree: View
    private lateinit var levelFour: View
    private lateinit var levelFive: View

    constructor(context: Context) : super(context) {
        inflateViews(context)
    }

    /**
     * Looks up every child once, and the lateinit fields below stay unset until this runs; attrs
     * is not read.
     */
    @JvmOverloads
    fun inflateViews(
        context: Context,
        attrs: AttributeSet? = null
    ) {
        inflate(context, R.layout.view_avalanche_danger_level, this)
        wrapper = findViewById(R.id.avalanche_danger_level_wrapper)
        titleText = findViewById(R.id.avalanche_danger_level_title)
        levelFive = findViewById(R.id.avalanche_danger_level_5)
        levelFour = findViewById(R.id.avalanche_danger_level_4)
        levelThree = findViewById(R.id.avalanche_danger_level_3)
        levelTwo = findViewById(R.id.avalanche_danger_level_2)
        levelOne = findViewById(R.id.avalanche_danger_level_1)
        dayText = findViewById(R.id.avalanche_danger_level_day)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun setDangerLevel(isActive: Boolean, level: Int, dayString: String) {
        // Only the active case changes the wrapper background and makes the day text bold, so an
        // inactive call leaves both as they were.
        if (isActive) {
            wrapper.background = context.getDrawable(R.drawable.background_avalanche_danger_active_rounded)
            dayText.setBold()
        }
        dayText.text = dayString

        // Each level from 0 to 5 maps to its own drawable, and any other value gives null.
        val background = when (level) {
            0 -> context.getDrawable(R.drawable.background_avalanche_danger_level_0)
            1 -> context.getDrawable(R.drawable.background_avalanche_danger_level_1)
            2 -> context.getDrawable(R.drawable.background_avalanche_danger_level_2)
            3 -> context.getDrawable(R.drawable.background_avalanche_danger_level_3)
            4 -> context.getDrawable(R.drawable.background_avalanche_danger_level_4)
            5 -> context.getDrawable(R.drawable.background_avalanche_danger_level_5)
            else -> null
        }
        val inactiveBackground = context.getDrawable(
            if (isActive) {
                R.drawable.background_avalanche_danger_active
            } else {
                R.drawable.background_avalanche_danger_inactive
            }
        )

        // Segment n is filled when level is at least n. For example, level 3 gives segments one to
        // three the level 3 drawable and gives four and five the plain background. Level 0 or
        // below fills no segment, and a level above 5 sets a null background on all five.
        levelOne.background = if (level > 0) background else inactiveBackground
        levelTwo.background = if (level > 1) background else inactiveBackground
        levelThree.background = if (level > 2) background else inactiveBackground
        levelFour.background = if (level > 3) background else inactiveBackground
        levelFive.background = if (level > 4) background else inactiveBackground
    }

    fun setTitle(title: String) {
        titleText.text = title
    }
}
