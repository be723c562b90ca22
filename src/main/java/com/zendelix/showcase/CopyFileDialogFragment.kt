/*
 * Shows a non-cancelable progress dialog while a view model copies each source Uri to its paired
 * target Uri, then reports the results to an optional listener and closes itself. The newInstance
 * methods store the pairs as two parallel lists in the arguments. onActivityCreated rebuilds the
 * map from them by index, starts the copy and observes the result, calling the listener and
 * dismissing on each emission.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.showcase.viewmodel.UriCopyViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * A (modal) dialog that copies the files behind the given Uris to the target Uris.
 *
 * Shows a progress dialog until all files are copied.
 */
class CopyFileDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: UriCopyViewModel

    private var messageView: TextView? = null

    @BaseFragment.ChildListener
    private var listener: OnFileCopiedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(UriCopyViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container).apply {
            messageView = findViewById(com.zendelix.skyline.R.id.message) as TextView?
        }.containerView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Without these the user could close the dialog by back press or outside touch before
            // the copy finishes.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both lists must be present; a fragment built without newInstance fails here with
        // IllegalArgumentException rather than later.
        val fromUris: List<Uri> = arguments?.getParcelableArrayList<Uri>("argument_from_multiple_uri") ?: throw IllegalArgumentException("missing fromUri: CopyFileDialogFragment should be created via one of the newInstance() methods")
        val toUris: List<Uri> = arguments?.getParcelableArrayList<Uri>("argument_to_multiple_uri") ?: throw IllegalArgumentException("missing toUri: CopyFileDialogFragment should be created via one of the newInstance() methods")

        // Pairs sources and targets by position: from [a, b] and to [x, y] gives {a→x, b→y}. A
        // to-list shorter than the from-list would throw IndexOutOfBoundsException; newInstance
        // keeps both the same length.
        val urisToCopy = fromUris.mapIndexed { index, uri -> uri to toUris[index] }.toMap()
        viewModel.copyUris(urisToCopy).observe(lifecycleHolder, Observer {
            // A null or empty result still produces one callback, with a null Uri, so the listener
            // learns that the copy ended.
            if (it == null || it.isEmpty()) {
                listener?.onFileCopied(this, null)
            } else {
                for (uri in it) {
                    listener?.onFileCopied(this, uri)
                }
            }
            // Close our modal dialog
            dismiss()
        })
    }

    interface OnFileCopiedListener {
        fun onFileCopied(fragment: CopyFileDialogFragment, uri: Uri?)
    }

    companion object {

        @JvmStatic
        fun newInstance(fromUri: Uri, toUri: Uri): CopyFileDialogFragment {
            return newInstance(mapOf(fromUri to toUri))
        }

        @JvmStatic
        fun newInstance(uris: Map<Uri, Uri>): CopyFileDialogFragment {
            // Keys and values of the same map are read in matching iteration order, so index i of
            // both lists belongs to one pair.
            val args = Bundle().apply {
                putParcelableArrayList(
                    "argument_from_multiple_uri",
                    ArrayList(uris.keys)
                )
                putParcelableArrayList(
                    "argument_to_multiple_uri",
                    ArrayList(uris.values)
                )
            }
            return CopyFileDialogFragment().apply {
                arguments = args
            }
        }

    }

}
