/*
 * Builds a bottom-sheet legend for avalanche danger from a fixed layout and fixed string
 * resources. onCreateView inflates the layout and caches the root view and two containers.
 * onViewCreated then fills them: six level rows go into the levels container, an exposition view
 * gets a fixed set of directions, and seven annotation texts go into the content container through
 * addLegendText. onCreateView must run first, because every later lookup goes through the cached
 * fields with safe calls and is silently skipped while they are null.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.content.verbose.views.AvalancheLevelLegendView
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.views.ExpositionView

class AvalancheLegendFragment : BottomSheetFragment() {

    /**
     * Null until onCreateView runs; onViewCreated uses it to find the exposition view.
     */
    private var rootView: View? = null
    /**
     * Receives the annotation text views that addLegendText creates.
     */
    private var contentContainer: LinearLayout? = null
    /**
     * Receives the six AvalancheLevelLegendView rows built in onViewCreated.
     */
    private var levelsContainer: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder: LayoutHolder = LayoutHolder.inflate(
            R.layout.fragment_avalanche_legend_module,
            inflater,
            container
        )

        rootView = holder.rootView
        // Both containers are looked up once here, so the later methods only read the cached
        // fields.
        rootView?.let { view ->
            contentContainer = view.findViewById(R.id.avalanche_legend_content_container)
            levelsContainer = view.findViewById(R.id.avalanche_legend_levels_container)
        }

        return holder.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The range is inclusive, so i takes the values 1 to 6, and the same index picks both the
        // icon and the text set.
        for (i in 1..6) {
            val levelView = AvalancheLevelLegendView(requireContext())
            levelView.loadIcon(i)

            // Levels 1 to 5 each get the five strings whose suffix matches i, in the order danger
            // level, snowpack stability, triggering probability, consequences, frequency. For
            // example, i = 3 uses the _3 strings. Each of these rows starts collapsed; the case
            // for 6 sets only a header and never calls setExpanded.
            when (i) {
                1 -> {
                    levelView.setLegendTexts(
                        R.string.avalanche_dangerLevel_1,
                        R.string.avalanche_snowpackStability_1,
                        R.string.avalanche_triggeringProbability_1,
                        R.string.avalanche_consequencesForPersons_1,
                        R.string.avalanche_frequencyAndFatalities_1
                    )
                    levelView.setExpanded(false)
                }
                2 -> {
                    levelView.setLegendTexts(
                        R.string.avalanche_dangerLevel_2,
                        R.string.avalanche_snowpackStability_2,
                        R.string.avalanche_triggeringProbability_2,
                        R.string.avalanche_consequencesForPersons_2,
                        R.string.avalanche_frequencyAndFatalities_2
                    )
                    levelView.setExpanded(false)
                }
                3 -> {
                    levelView.setLegendTexts(
                        R.string.avalanche_dangerLevel_3,
                        R.string.avalanche_snowpackStability_3,
                        R.string.avalanche_triggeringProbability_3,
                        R.string.avalanche_consequencesForPersons_3,
                        R.string.avalanche_frequencyAndFatalities_3
                    )
                    levelView.setExpanded(false)
                }
                4 -> {
                    levelView.setLegendTexts(
                        R.string.avalanche_dangerLevel_4,
                        R.string.avalanche_snowpackStability_4,
                        R.string.avalanche_triggeringProbability_4,
                        R.string.avalanche_consequencesForPersons_4,
                        R.string.avalanche_frequencyAndFatalities_4
                    )
                    levelView.setExpanded(false)
                }
                5 -> {
                    levelView.setLegendTexts(
                        R.string.avalanche_dangerLevel_5,
                        R.string.avalanche_snowpackStability_5,
                        R.string.avalanche_triggeringProbability_5,
                        R.string.avalanche_consequencesForPersons_5,
                        R.string.avalanche_frequencyAndFatalities_5
                    )
                    levelView.setExpanded(false)
                }
                // the last level stands for an unknown danger level
                6 -> levelView.setHeaderText(com.zendelix.skyline.R.string.unknown, true)
            }
            // Rows are appended in loop order, so level 1 is on top. If levelsContainer is null,
            // the rows are dropped without error.
            levelsContainer?.addView(levelView)
        }

        // Marks five fixed directions, passing true as the second argument. If the layout has no
        // view with this id, the call is skipped.
        rootView?.findViewById<ExpositionView>(R.id.avalanche_legend_exposition)
            ?.setExpositions(
                setOf(
                    Exposition.NORTH,
                    Exposition.NORTH_WEST,
                    Exposition.NORTH_EAST,
                    Exposition.EAST,
                    Exposition.SOUTH_EAST
                ), true
            )

        // Texts appear in call order: the two table annotations first, then the five info texts.
        addLegendText(R.string.avalanche_legend_table_annotation_1)
        addLegendText(R.string.avalanche_legend_table_annotation_2)
        addLegendText(R.string.avalanche_legend_table_info_1)
        addLegendText(R.string.avalanche_legend_table_info_2)
        addLegendText(R.string.avalanche_legend_table_info_3)
        addLegendText(R.string.avalanche_legend_table_info_4)
        addLegendText(R.string.avalanche_legend_table_info_5)
    }

    private fun addLegendText(stringRes: Int) {
        val textView = TextView(context)
        // The text view is filled, or hidden, by TextViewUtils from the resolved string.
        TextViewUtils.setTextOrHide(textView, context?.resources?.getString(stringRes))

        // The dp values are converted to pixels. setPadding takes left, top, right, bottom, so the
        // view gets 16dp left, 0 top, 16dp right and 22dp bottom, whatever the variable names say.
        val textViewPaddingTop = DisplayUtils.dpToPxInt(requireContext(), 16f)
        val textViewPaddingBottom = DisplayUtils.dpToPxInt(requireContext(), 16f)
        val textViewPaddingVertical = DisplayUtils.dpToPxInt(requireContext(), 22f)
        textView.setPadding(
            textViewPaddingTop,
            0,
            textViewPaddingBottom,
            textViewPaddingVertical
        )

        contentContainer?.addView(textView)
    }

    companion object {
        @JvmStatic
        fun newInstance(): AvalancheLegendFragment {
            // The title resource is stored under the same "module_title_id" key that the other
            // detail fragment factories use.
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.legend)
            val avalancheLegendFragment = AvalancheLegendFragment()
            avalancheLegendFragment.arguments = bundle
            return avalancheLegendFragment
        }
    }

}
