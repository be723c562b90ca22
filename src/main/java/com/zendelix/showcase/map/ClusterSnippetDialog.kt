package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.hohetauern.R
import com.zendelix.showcase.content.snippet.SnippetListFragment

/** A bottom sheet listing the snippets of a map cluster that zooming in can't separate. */
class ClusterSnippetDialog : BottomSheetDialogFragment() {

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
