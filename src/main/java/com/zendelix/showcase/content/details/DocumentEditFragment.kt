/*
 * Shows a list of documents with a trailing "add document" row, and reports user choices to a
 * listener. The adapter owns the list: onCreate fills it from saved state, setDocuments replaces
 * it, and onSaveInstanceState writes it back without the add row. Tapping the add row checks for a
 * signed-in user, then launches a PDF picker whose URI returns through onActivityResult to
 * onDocumentPicked. Tapping a document opens a dialog whose tag carries the document id, and
 * onClick turns the chosen item into a VIEW or REMOVE action. Arguments must be set, as
 * newInstance does, before onCreate runs.
 */
package com.zendelix.showcase.content.details

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfiguration
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.decoration.DividerDecoration
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.format.FormattedText
import kotlin.jvm.JvmStatic

class DocumentEditFragment : BaseFragment(),
    TransitionUtils.SharedElementProvider, AlertDialogFragment.OnButtonClickListener {

    enum class DocumentAction {
        VIEW, REMOVE
    }

    interface DocumentListener {
        fun onDocumentPicked(
            fragment: DocumentEditFragment,
            document: Uri
        )

        fun onDocumentAction(
            fragment: DocumentEditFragment,
            documentId: String,
            action: DocumentAction
        )
    }

    /**
     * Every callback goes through a null-safe call, so picks and dialog actions are dropped while
     * this is null.
     */
    @BaseFragment.ChildListener
    private var listener: DocumentListener? = null

    /**
     * Set in onCreateView; while it is null, loadSharedElements returns an empty list.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Created in onCreate, so calling setDocuments before onCreate throws because the property is
     * not yet initialized.
     */
    private lateinit var adapter: DocumentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always sets arguments, even when the header title is null, so this only
        // fails for instances built without it.
        if (arguments == null) {
            throw IllegalArgumentException("Can not be started without images parameter")
        }

        adapter = DocumentAdapter()

        // Only a restored fragment has saved state; a missing list becomes empty, which leaves
        // just the add row.
        savedInstanceState?.let { saved ->
            val restoredDocuments = BundleUtils.getDocuments(saved, KEY_DOCUMENTS)
            setDocuments(restoredDocuments.orEmpty())
        }
    }

    fun setDocuments(documents: List<Document>) {
        adapter.setDocuments(documents)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_documents, inflater, container)

        val textTitle = holder.findViewById<TextView>(R.id.text_title)
        TextViewUtils.setTextOrHide(textTitle, arguments?.getString(KEY_HEADER_TITLE))

        recyclerView = holder.findViewById(com.zendelix.skyline.R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(
            DividerDecoration(
                DividerConfiguration.builder()
                    .setSize(1)
                    .setDrawLast(true)
                    .build(requireContext())
            )
        )

        // Forces the new RecyclerView to bind whatever the adapter already holds from onCreate or
        // an earlier setDocuments call.
        adapter.notifyDataSetChanged()

        return holder.rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // getDocuments drops the null add row; setDocuments appends it again on restore, so it
        // never appears twice.
        BundleUtils.putDocuments(outState, KEY_DOCUMENTS, adapter.getDocuments())
    }

    /**
     * Dialogs with any other tag are ignored, and a dialog without a first tag has no document id
     * to report.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        if (TAG_UPDATE_DOCUMENT_DIALOG == fragment.tag) {
            val documentId = fragment.dialogTags?.getOrNull(0) ?: return
            // Item positions of the dialog: 0 = view, 1 = delete
            when (which) {
                0 -> listener?.onDocumentAction(this, documentId, DocumentAction.VIEW)
                1 -> listener?.onDocumentAction(this, documentId, DocumentAction.REMOVE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, a missing intent or an intent without a data URI does not reach the
        // listener.
        if (requestCode == REQUEST_CODE_FILE_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.data ?: return
                listener?.onDocumentPicked(this, uri)
            }
        }
    }

    /**
     * Pairs every visible row that has a transition name with that name; the extras are not used.
     * With no visible rows both positions are NO_POSITION (-1), so the loop runs once for -1,
     * findViewByPosition returns null and the list stays empty.
     */
    override fun loadSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedPairs: MutableList<Pair<View, String>> = ArrayList()
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            for (i in firstVisiblePosition..lastVisiblePosition) {
                val view = layoutManager.findViewByPosition(i) ?: continue
                val transitionName = ViewCompat.getTransitionName(view)
                if (transitionName != null) {
                    sharedPairs.add(Pair.create(view, transitionName))
                }
            }
            return sharedPairs
        }
        return emptyList()
    }

    /**
     * Inner so that binding can use the fragment's context, strings, showDialog and
     * startActivityForResult.
     */
    private inner class DocumentAdapter : RecyclerView.Adapter<DocumentViewHolder>() {

        // A trailing null entry renders the "add document" row
        private val documents: MutableList<Document?> = mutableListOf(null)

        /**
         * Resolved from the theme on the first bind and reused for every later row.
         */
        private var selectedBackgroundResId: Int? = null

        fun getDocuments(): List<Document> {
            return documents.filterNotNull()
        }

        /**
         * Copies the old list before clearing so the diff can compare both. Example: old [A, null]
         * and new [A, B] give [A, B, null]; A and the null row match, so only B is inserted at
         * position 1.
         */
        fun setDocuments(newDocuments: List<Document>) {
            val old: List<Document?> = ArrayList(documents)
            documents.clear()
            documents.addAll(newDocuments)
            documents.add(null)

            // Only the add row is present here, so the whole list is refreshed.
            if (documents.size == 1) {
                // Only the add entry is left, no diff needed
                notifyDataSetChanged()
            } else {
                // The diff is computed on the calling thread before the updates are dispatched to
                // this adapter.
                DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int {
                        return old.size
                    }

                    override fun getNewListSize(): Int {
                        return documents.size
                    }

                    // Items match by Document equality; the two null add rows always match, so the
                    // add row is kept rather than removed and re-inserted.
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return old[oldItemPosition] == documents[newItemPosition]
                    }

                    // Contents are judged by the same equality, so matched items are never
                    // reported as changed.
                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return areItemsTheSame(oldItemPosition, newItemPosition)
                    }
                }).dispatchUpdatesTo(this)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
            return createTextHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
            bindDocument(holder, position)
        }

        override fun getItemCount(): Int {
            return documents.size
        }

        /**
         * The view type is ignored: every row is the same code-built TextView at 16sp with 16dp
         * padding on all sides.
         */
        private fun createTextHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
            val textView = TextView(parent.context)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

            val lp = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )

            val padding = DisplayUtils.dpToPxInt(requireContext(), 16f)
            textView.setPaddingRelative(padding, padding, padding, padding)

            textView.layoutParams = lp
            return DocumentViewHolder(textView)
        }

        private fun bindDocument(holder: DocumentViewHolder, position: Int) {
            if (selectedBackgroundResId == null) {
                val typedValue = TypedValue()
                holder.textView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground,
                    typedValue, true)
                selectedBackgroundResId = typedValue.resourceId
            }

            // Holders are recycled between the add row and document rows, so each branch below
            // must set text, color, gravity and click listener itself.
            holder.textView.setBackgroundResource(selectedBackgroundResId ?: 0)
            val document: Document? = documents[position]
            if (document == null) { // Show add text
                holder.textView.setText(R.string.add_document)
                holder.textView.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.customer_colors__link)
                )
                holder.textView.gravity = Gravity.CENTER_HORIZONTAL
                holder.textView.setOnClickListener {
                    // Without a signed-in user, the community dialog is shown instead of the
                    // picker.
                    UserFeatureGate.observeHasUser(this@DocumentEditFragment) { logged ->
                        if (!logged) {
                            NavigationActions.showCommunityDialog(
                                this@DocumentEditFragment,
                                tag = "login_dialog"
                            )
                            return@observeHasUser
                        }
                        // The picker result arrives in onActivityResult under
                        // REQUEST_CODE_FILE_PICKER; the intent asks for the application/pdf type.
                        startActivityForResult(IntentFactory.create("", "application/pdf"), REQUEST_CODE_FILE_PICKER)
                    }
                }
                return
            }

            // Untitled documents fall back to the document_value string filled with the document
            // id.
            val label = document.title
                ?: FormattedText.of(requireContext(), R.string.document_value).withValue(document.id).text
            holder.textView.setText(label)
            holder.textView.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.oa_black)
            )
            holder.textView.gravity = Gravity.START
            holder.textView.setOnClickListener {
                // The order of these items must match onClick, where 0 is view and 1 is delete.
                val items = ArrayList<String>()
                items.add(getString(R.string.view))
                items.add(getString(R.string.delete))

                val dialog = AlertDialogFragment.builder()
                    .setTitle(getString(R.string.image_choose))
                    .setNegativeButton(getString(R.string.cancel))
                    .setItems(items)
                    .setTags(CollectionUtils.wrap(document.id))
                    .setCancelableOnTouchOutside(true)
                    .setCancelable(true)
                    .build()
                showDialog(dialog, TAG_UPDATE_DOCUMENT_DIALOG)
            }
        }
    }

    private class DocumentViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    companion object {

        /**
         * Links showDialog to the tag check in onClick.
         */
        private val TAG_UPDATE_DOCUMENT_DIALOG = "update_document_dialog"

        private val KEY_HEADER_TITLE = "header_title"
        private val KEY_DOCUMENTS = "documents"

        /**
         * Matched in onActivityResult to recognise the picker's result.
         */
        private val REQUEST_CODE_FILE_PICKER = 1

        @JvmStatic
        fun newInstance(headerTitle: String?): DocumentEditFragment {
            val args = Bundle()
            args.putString(KEY_HEADER_TITLE, headerTitle)

            val fragment = DocumentEditFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
