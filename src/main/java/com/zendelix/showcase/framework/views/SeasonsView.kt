/*
 * Rebuilds twelve CheckBoxes in a grid on each bind, checking the months whose state is YES. The
 * current Season lives in one field. Each toggle replaces it with a copy that changes only that
 * month and passes the copy to the listener, so successive toggles build on one another.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.GridLayout
import com.zendelix.sdk.objects.ooi.Season
import java.text.DateFormatSymbols

/**
 * The twelve months of a [Season] as toggles. In [SeasonsViewMode.TWO_STATE_TOGGLE] a month is
 * either recommended (YES) or not (NO); each toggle reports the whole changed season.
 */
class SeasonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GridLayout(context, attrs) {

    enum class SeasonsViewMode { TWO_STATE_TOGGLE }

    interface SeasonsViewListener {
        fun onSeasonSelected(season: Season)
    }

    private var listener: SeasonsViewListener? = null
    private var season: Season = Season.builder().build()

    init {
        // Twelve months in six columns give two rows: January to June, then July to December.
        columnCount = 6
    }

    fun setListener(listener: SeasonsViewListener?) {
        this.listener = listener
    }

    /** Shows [season] (null: no month set) and returns the season the view holds. */
    fun bind(mode: SeasonsViewMode, season: Season?): Season {
        this.season = season ?: Season.builder().build()
        // Drops the boxes of an earlier bind, so repeated binds still show only twelve.
        removeAllViews()
        // Short month names in the default locale; index 0 is January, matching the month index
        // used below.
        val names = DateFormatSymbols.getInstance().shortMonths
        for (month in 0 until 12) {
            addView(CheckBox(context).apply {
                text = names[month]
                // Set before the change listener is attached, so building the box reports nothing.
                // Only YES checks a box; any other state shows unchecked.
                isChecked = states(this@SeasonsView.season)[month] == Season.State.YES
                setOnCheckedChangeListener { _, checked ->
                    this@SeasonsView.season = withMonth(this@SeasonsView.season, month, if (checked) Season.State.YES else Season.State.NO)
                    listener?.onSeasonSelected(this@SeasonsView.season)
                }
            })
        }
        return this.season
    }

    private fun states(s: Season) = listOf(
        s.january, s.february, s.march, s.april, s.may, s.june,
        s.july, s.august, s.september, s.october, s.november, s.december
    )

    /**
     * Copies the season through its builder and changes one month; month 11 takes the else branch,
     * which sets December.
     */
    private fun withMonth(s: Season, month: Int, state: Season.State): Season = s.newBuilder().run {
        when (month) {
            0 -> january(state); 1 -> february(state); 2 -> march(state); 3 -> april(state)
            4 -> may(state); 5 -> june(state); 6 -> july(state); 7 -> august(state)
            8 -> september(state); 9 -> october(state); 10 -> november(state); else -> december(state)
        }
    }.build()
}
