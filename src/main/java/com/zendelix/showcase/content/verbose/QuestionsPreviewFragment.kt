/*
 * Shows a one-question preview of the questions about a single item, with buttons to open the full
 * question list and to ask a new question. newInstance stores the id, title, type and create flag
 * as fragment arguments, and onCreate reads them back, failing at once if id, title or type is
 * missing. onCreateView embeds a CommentsFragment that loads questions about the item sorted by
 * creation time, capped at one. onCommentsLoaded then decides whether the "further questions"
 * button appears. The other listener methods pass clicks in that child on to navigation helpers,
 * and refreshComments lets a host reload it.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.openAnswerCreator
import com.zendelix.showcase.framework.navigation.openAnswerList
import com.zendelix.showcase.framework.navigation.openAuthor
import com.zendelix.showcase.framework.navigation.openCommentOrTask
import com.zendelix.showcase.framework.navigation.openImageItem
import com.zendelix.showcase.framework.navigation.showCommunityDialog
import com.zendelix.showcase.modules.EditCommentFragment
import com.zendelix.showcase.modules.OoiRelatedModuleFragment
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.user.UserFeatureGate

class QuestionsPreviewFragment : BaseFragment(), CommentsFragment.CommentsActionListener, CommentsFragment.CommentsLoadListener {

    private lateinit var ooiId: String
    private lateinit var ooiTitle: String
    /**
     * Defaults to true. It is also passed to the related-questions module and the answer list, so
     * those screens keep the same choice.
     */
    private var showCreateButton: Boolean = true

    private lateinit var ooiType: OoiType

    private var furtherQuestionsButton: Button? = null
    private var createQuestionButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiId = requireNotNull(arguments?.getString("ooi_id")) { "Must not be started without ooiId argument" }
        ooiTitle = requireNotNull(arguments?.getString("ooi_title")) { "Must not be started without ooiTitle argument" }
        ooiType = requireNotNull(arguments?.getSerializable("ooi_type") as? OoiType) { "Must not be started without ooiType argument" }

        // Bundle.getBoolean returns false for a missing key, so the true fallback only applies
        // when the arguments bundle itself is null.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_questions_and_answers_preview, inflater, container)

        // The tag lookup stops a second child being added when a restored child already exists.
        // The transaction runs only while canExecuteTransaction holds.
        if (canExecuteTransaction && childFragmentManager.findFragmentByTag("comments_fragment") == null) {

            val emptyViewConfig = EmptyViewConfig.builder()
                .text(requireContext().getString(R.string.contribution_firstQuestion_text))
                .showButton(false)
                .build()

            val query = RelatedQuery.builder()
                .id(ooiId)
                .type(RelatedQuery.Type.QUESTIONS)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()

            // With limit(1) and the header and footer hidden, the child shows a single question.
            // The rest are reached through furtherQuestionsButton.
            val commentsFragment = CommentsFragment.builder()
                .query(query)
                .emptyViewConfig(emptyViewConfig)
                .showHeader(false)
                .showFooter(false)
                .limit(1)
                .build()

            childFragmentManager.beginTransaction()
                .add(R.id.comments_fragment_container, commentsFragment, "comments_fragment")
                .commit()
        }

        furtherQuestionsButton = layoutHolder.findView(R.id.button_show_further_questions) as Button?
        furtherQuestionsButton?.visibility = View.GONE
        furtherQuestionsButton?.setOnClickListener {
            navigator().navigate(OoiRelatedModuleFragment.create(OoiRelatedModuleFragment.ModuleType.QUESTIONS, ooiId, ooiType, ooiTitle, showCreateButton), null)
        }

        createQuestionButton = layoutHolder.findView(R.id.button_create_question) as Button?
        if (!showCreateButton) {
            createQuestionButton?.visibility = View.GONE
        }
        createQuestionButton?.setOnClickListener {
            // The callback picks the path. With a user, it opens the editor for a new question
            // (ooiId is null) linked to this item. Without one, it shows the community dialog
            // instead.
            UserFeatureGate.observeHasUser(this) {
                if (it) {
                    navigator().navigate(EditCommentFragment.createFragment(
                        ooiId = null,
                        type = EditCommentFragment.CommentType.QUESTION,
                        relatedOoiId = ooiId,
                        relatedOoiType = ooiType,
                        relatedOoiTitle = ooiTitle
                    ), null)
                } else {
                    showCommunityDialog(this)
                }
            }
        }

        return layoutHolder.root
    }

    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        // Shared elements come from the child so the transition can start from the clicked view.
        openAuthor(author, item.id, commentsFragment.loadSharedElements(item))
    }

    override fun onImageClicked(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int) {
        openImageItem(item, index, commentsFragment.loadSharedElements(item))
    }

    override fun onItemClicked(fragment: CommentsFragment, item: OoiDetailed) {
        openCommentOrTask(item)
    }

    override fun onCreateAnswerClicked(fragment: CommentsFragment, item: OoiDetailed) {
        openAnswerCreator(item)
    }

    override fun onAnswersClicked(fragment: CommentsFragment, item: OoiDetailed) {
        // Forwards showCreateButton so the answer list honours the same create setting.
        openAnswerList(item, showCreateButton)
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, loadResult: LoadResult<OoiDetailed>?) {
        // The button shows only when more questions exist than the one already shown. For example,
        // totalCount 1 keeps it gone and totalCount 3 shows it. A null result or pager counts as
        // 0, so it stays hidden.
        furtherQuestionsButton?.visibility = if ((loadResult?.pager?.totalCount ?: 0) > 1) View.VISIBLE else View.GONE
    }

    fun refreshComments() {
        // Does nothing once the fragment is detached or its state is saved, so the child is not
        // touched at those times. If no child was ever added, the safe cast yields null and
        // nothing reloads.
        if (isDetached || isStateSaved) {
            return
        }

        (childFragmentManager.findFragmentByTag("comments_fragment") as? CommentsFragment)?.reload()
    }

    companion object {

        /**
         * Lets Java callers call newInstance directly on the class.
         */
        @JvmStatic
        fun newInstance(ooiId: String, ooiTitle: String, ooiType: OoiType, showCreateButton: Boolean): QuestionsPreviewFragment {
            // These keys must match the ones read in onCreate, or onCreate throws for the required
            // values.
            val arguments = Bundle().apply {
                putString("ooi_id", ooiId)
                putString("ooi_title", ooiTitle)
                putBoolean("show_create_button", showCreateButton)
                putSerializable("ooi_type", ooiType)
            }

            return QuestionsPreviewFragment().apply {
                this.arguments = arguments
            }
        }
    }
}
