package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.SnippetListFragment

/** A bottom sheet listing the snippets of a map cluster that zooming in can't separate. */
class ClusterSnippetDialog : BottomSheetDialogFragment(), SnippetListFragment.ItemClickListener {

    /** A row's tap selects its snippet on the map (its window shows, as on a marker's tap) and closes the sheet. */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        (parentFragment as? MapSnippetFragment)?.selectSnippet(snippet, true)
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.fragment_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: return
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, SnippetListFragment.builderFrom(args).build())
                .commit()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(builder: SnippetListFragment.Builder) = ClusterSnippetDialog().apply { arguments = builder.toBundle() }
    }
}
