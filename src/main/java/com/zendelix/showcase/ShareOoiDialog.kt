/*
 * Shows a progress dialog while the view model loads a sharing link for an id passed in the
 * fragment arguments, then either starts a share intent built from the link's url and the passed
 * title, or shows a toast, and dismisses itself. newInstance stores both arguments, onCreate gets
 * the view model, onCreateView inflates the progress layout, and onActivityCreated reads the
 * arguments and observes the load result.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.viewmodel.SharingLinkViewModel

class ShareOoiDialog : BaseDialogFragment() {

    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment and kept across
     * configuration changes.
     */
    private lateinit var viewModel: SharingLinkViewModel

    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(SharingLinkViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = layout.findView(com.zendelix.skyline.R.id.message)
        return layout.containerView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back press may cancel the dialog, but a tap outside it may not.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both arguments are required, and a missing one throws here; newInstance always sets
        // both.
        val ooiId = arguments?.getString(PARAM_OOI_ID)
            ?: throw IllegalArgumentException("Must not be started without id argument")

        val ooiTitle = arguments?.getString(PARAM_OOI_TITLE)
            ?: throw IllegalArgumentException("Must not be started without title argument")

        viewModel.loadSharingLink(ooiId).observe(lifecycleHolder, Observer { shareableObject: ShareableObject? ->
            if (isStateSaved || isDetached) {
                // Returns without dismissing, because dismiss commits a fragment transaction,
                // which is not allowed once state has been saved.
                return@Observer
            }

            // A null result is shown as the no_server_connect toast, and no share intent is
            // started.
            if (shareableObject == null) {
                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                val intent = IntentFactory.createShareIntent(requireContext(), shareableObject.url, ooiTitle)
                startActivity(intent)
            }

            // Reached in both branches, so the dialog stays only until the first result that gets
            // past the state check.
            dismiss()
        })
    }

    companion object {

        private const val PARAM_OOI_ID = "ooi_id"
        private const val PARAM_OOI_TITLE = "ooi_title"

        /**
         * Lets Java callers use ShareOoiDialog.newInstance(id, title) directly.
         */
        @JvmStatic
        fun newInstance(id: String, title: String): ShareOoiDialog {
            return ShareOoiDialog().apply {
                arguments = Bundle().apply {
                    putString(PARAM_OOI_ID, id)
                    putString(PARAM_OOI_TITLE, title)
                }
            }
        }
    }
}
