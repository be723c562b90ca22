/*
 * Builds a white page with a back-arrow toolbar and a container, and hosts in it a SelectionOption
 * child that shows the items from the arguments. The child reports each change to
 * onChildSelectionChanged, which passes it on to listener together with this fragment. newInstance
 * stores the items and the two flags in the arguments, and onCreateView reads them only when it
 * first creates the child.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.zendelix.hohetauern.R

/**
 * A sub-page that lets the user pick from a flat list of [SelectionOption.SelectionItem]s (one or
 * several). Every change goes to the host's [SelectionListener] with the dialog's tag, so a host
 * can tell its pickers apart. The toolbar's back arrow closes it.
 */
class SelectionDialogFragment : BaseFragment(), SelectionOption.Listener {

    interface SelectionListener {
        fun onItemSelectionChanged(
            fragment: SelectionDialogFragment?,
            selectionItem: SelectionOption.SelectionItem?,
            selected: Boolean,
            selectedItems: List<SelectionOption.SelectionItem>?
        )
    }

    /**
     * Each call to the listener is skipped while it is null.
     */
    @BaseFragment.ChildListener
    private var listener: SelectionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            setBackgroundColor(0xffffffff.toInt())
        }
        root.addView(Toolbar(context).apply {
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        })
        root.addView(FrameLayout(context).apply { id = R.id.selection_option_container })
        // After recreation the child fragment manager already holds the restored child under
        // OPTION_TAG, so the child is not added a second time.
        if (childFragmentManager.findFragmentByTag(OPTION_TAG) == null) {
            val args = requireArguments()
            // The three trailing false values leave the radio buttons shown and switch off
            // showAllInElements and disableCrossSubSelection.
            val option = SelectionOption.newInstance(args.getBoolean(ARG_SINGLE_SELECT), args.getBoolean(ARG_SHOW_ASSUME_BUTTON), false, false, false)
            @Suppress("UNCHECKED_CAST")
            option.setItems(args.getSerializable(ARG_ITEMS) as ArrayList<SelectionOption.SelectionItem>)
            // commitNow runs the transaction at once instead of queueing it.
            childFragmentManager.beginTransaction().add(R.id.selection_option_container, option, OPTION_TAG).commitNow()
        }
        return root
    }

    override fun onChildSelectionChanged(
        item: SelectionOption.SelectionItem,
        isSelectable: Boolean,
        selectedItems: List<SelectionOption.SelectionItem>
    ) {
        // selected is read from the item, which the child's toggle has already updated.
        listener?.onItemSelectionChanged(this, item, item.isSelected(), selectedItems)
    }

    companion object {
        private const val ARG_ITEMS = "items"
        private const val ARG_SINGLE_SELECT = "single_select"
        private const val ARG_SHOW_ASSUME_BUTTON = "show_assume_button"
        private const val OPTION_TAG = "selection_option"

        @JvmStatic
        fun newInstance(items: List<SelectionOption.SelectionItem>, singleSelect: Boolean, showAssumeButton: Boolean) =
            SelectionDialogFragment().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because putSerializable needs a Serializable value,
                    // and List itself is not one.
                    putSerializable(ARG_ITEMS, ArrayList(items))
                    putBoolean(ARG_SINGLE_SELECT, singleSelect)
                    putBoolean(ARG_SHOW_ASSUME_BUTTON, showAssumeButton)
                }
            }
    }
}
