package com.zendelix.showcase.content.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.OoiTitleFormatter
import com.zendelix.showcase.framework.BaseFragment

/**
 * A list of the OOI types that can be searched for; a tap picks one (or, with multiple selection,
 * toggles it and the checked ones are reported). The host hears of it as a [TypeSelectionListener].
 */
class OoiTypePicker : BaseFragment() {

    interface TypeSelectionListener {
        fun onTypesSelected(fragment: OoiTypePicker, types: List<OoiType>?)

        /** The picker was closed without a pick. */
        fun onFragmentClosed(fragment: BaseFragment)
    }

    @BaseFragment.ChildListener
    private var listener: TypeSelectionListener? = null

    private val types: List<OoiType>
        get() {
            val excluded = requireArguments().getStringArrayList(ARG_EXCLUDED).orEmpty()
            return OoiType.values().filter { SearchType.from(it) != null && it.name !in excluded }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val multiple = args.getBoolean(ARG_MULTIPLE)
        val shown = types
        return ListView(requireContext()).apply {
            choiceMode = if (multiple) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_NONE
            adapter = ArrayAdapter(context,
                if (multiple) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_1,
                shown.map { getString(OoiTitleFormatter.getTitleResource(it)) })
            val selected = args.getStringArrayList(ARG_SELECTED).orEmpty()
            shown.forEachIndexed { index, type -> if (type.name in selected) setItemChecked(index, true) }
            setOnItemClickListener { _, _, position, _ ->
                val picked = if (multiple) shown.filterIndexed { index, _ -> isItemChecked(index) } else listOf(shown[position])
                listener?.onTypesSelected(this@OoiTypePicker, picked)
            }
        }
    }

    /** A closable picker closes on the back key (its host hears [TypeSelectionListener.onFragmentClosed]). */
    override fun onBackPressed(): Boolean {
        if (!requireArguments().getBoolean(ARG_CLOSABLE)) return super.onBackPressed()
        listener?.onFragmentClosed(this)
        return true
    }

    companion object {
        private const val ARG_SELECTED = "selected_types"
        private const val ARG_MULTIPLE = "multiple_selection"
        private const val ARG_CLOSABLE = "closable"
        private const val ARG_EXCLUDED = "excluded_types"

        /**
         * @param selectedTypes checked at the start, [excludedTypes] not offered; [multipleSelection]
         *   lets the user check several types; a [closable] picker closes on the back key
         */
        @JvmStatic
        fun newInstance(selectedTypes: Set<OoiType>, multipleSelection: Boolean, closable: Boolean, excludedTypes: Set<OoiType>) =
            OoiTypePicker().apply {
                arguments = Bundle().apply {
                    putStringArrayList(ARG_SELECTED, selectedTypes.mapTo(ArrayList()) { it.name })
                    putBoolean(ARG_MULTIPLE, multipleSelection)
                    putBoolean(ARG_CLOSABLE, closable)
                    putStringArrayList(ARG_EXCLUDED, excludedTypes.mapTo(ArrayList()) { it.name })
                }
            }
    }
}
