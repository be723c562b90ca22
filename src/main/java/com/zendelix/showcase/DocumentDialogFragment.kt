/*
 * Shows a cancellable progress dialog while a PDF is obtained, then hands the resulting file to an
 * external viewer app. The arguments carry either a Document or a Uri. onActivityCreated picks the
 * matching DocumentPdfViewModel call and observes the LiveData<File> it returns. A non-null file
 * is turned into a content Uri through FileProvider and opened with ACTION_VIEW, and a null file
 * shows a connection toast. Either way the dialog dismisses itself after the first emitted value.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.DocumentPdfViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import java.io.File

class DocumentDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: DocumentPdfViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so the same instance is returned after a
        // configuration change and is cleared when the fragment is finally destroyed.
        viewModel = ViewModelProvider(this).get(DocumentPdfViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        return layoutHolder.containerView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back button can cancel the dialog but a tap outside cannot, so a stray touch does
        // not close it while the PDF is being obtained.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val document =
            arguments?.let {
                BundleUtils.getDocument(it, ARG_DOCUMENT)
            }
        val uri = arguments?.getParcelable<Uri>(ARG_URI)
        // The Document takes precedence, so when both arguments are present only the Document is
        // used. With neither, the fragment fails at once with an exception.
        val source: LiveData<File> = when {
            document != null -> viewModel.getPdfByDocument(document)
            uri != null -> viewModel.getPdfByUri(uri)
            else -> throw IllegalArgumentException("Fragment must not be started without arguments")
        }

        source.observe(
            lifecycleHolder,
            Observer { file ->
                file?.run {
                    // The file must lie in a path covered by the FileProvider registered under
                    // this authority, otherwise getUriForFile throws IllegalArgumentException.
                    val contentUri = FileProvider.getUriForFile(
                        requireContext(),
                        "com.zendelix.hohetauern.files",
                        file
                    )
                    val intent = Intent(Intent.ACTION_VIEW, contentUri)
                    // A content Uri grants no access on its own, so the receiving viewer needs
                    // this temporary read grant to open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // resolveActivity returns null when no installed app handles ACTION_VIEW for
                    // this Uri, and calling startActivity in that case would throw
                    // ActivityNotFoundException.
                    if (intent.resolveActivity(requireContext().packageManager) != null) {
                        startActivity(intent)
                    } else {
                        Toast.makeText(
                            context,
                            R.string.document_no_app,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } ?: run {
                    Toast.makeText(
                        requireContext(),
                        R.string.no_server_connect,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // This runs for every outcome, so the dialog closes after the first value whether
                // or not a viewer was launched.
                dismiss()
            }
        )
    }

    companion object {

        private const val ARG_DOCUMENT = "argument_document"
        private const val ARG_URI = "argument_uri"

        /**
         * Stores the Document with BundleUtils, the same helper that onActivityCreated uses to
         * read it back under ARG_DOCUMENT.
         */
        @JvmStatic
        fun newInstance(document: Document): DocumentDialogFragment {
            val args = Bundle()
            BundleUtils.put(args, ARG_DOCUMENT, document)
            val fragment = DocumentDialogFragment()
            fragment.arguments = args
            return fragment
        }

    }
}
