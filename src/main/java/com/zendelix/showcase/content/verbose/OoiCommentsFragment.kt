/*
 * Shows one item together with its answers by embedding two CommentsFragment children: one loads
 * the item itself by its id, the other loads the answers to it, up to 2500. The class implements
 * the action and load listener interfaces of CommentsFragment and turns clicks into navigation
 * calls. When the item loads, its label sets the answer button's text, and the button becomes
 * visible only if the create flag was passed. When the answer list grows after the first load, the
 * scroll container jumps to the bottom; commentCount keeps the last count between loads for that
 * comparison.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions

class OoiCommentsFragment : NavigationRequest(), CommentsFragment.CommentsActionListener, CommentsFragment.CommentsLoadListener {

    private lateinit var ooiId: String
    private var scrollContainer: NestedScrollView? = null
    private var answerButton: Button? = null
    /**
     * Answer count from the previous load of the answers child; it stays null until the first
     * load, so that load never triggers a scroll.
     */
    private var commentCount: Int? = null
    /**
     * Read from the arguments in onCreate; it controls the answer button and is passed on when the
     * answer list is opened.
     */
    private var showCreateButton: Boolean = true

    companion object Factory {
        @JvmStatic
        fun newInstance(title: String?, ooiId: String, showCreateButton: Boolean): OoiCommentsFragment {
            val args = Bundle()
            // Without a title, a string resource id is stored under a separate key instead, so
            // exactly one of the two title keys is set.
            if (title != null) {
                args.putString("module_title", title)
            }
            else {
                args.putInt("module_title_id", R.string.details)
            }
            args.putBoolean("show_create_button", showCreateButton)
            args.putString("ooi_id", ooiId)
            val fragment = OoiCommentsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails at once when the id is missing, since both child fragments are built from it.
        ooiId = arguments?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        // getBoolean returns false for a missing key, so the true fallback only applies when there
        // are no arguments at all.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    /* ktlint-disable unused-parameter */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_comment_answers_module, inflater, container)

        setupToolbar(holder.findView(R.id.toolbar) as Toolbar?)

        /* ktlint-disable max-line-length */
        if (canExecuteTransaction(this) && childFragmentManager.findFragmentByTag("comment_fragment") == null) {
            val commentsFragment = CommentsFragment.builder()
                .ooiIds(listOf(ooiId))
                .showCreateButton(false)
                .showHeader(false)
                .showFooter(false)
                .build()
            val emptyViewConfig = EmptyViewConfig.builder()
                .setIconRes(R.drawable.comments_empty)
                .setMessage(requireContext().getString(R.string.notice_no_comments))
                .build()
            val answersFragment = CommentsFragment.builder()
                .answersOf(ooiId).limit(2500)
                .emptyViewConfig(emptyViewConfig)
                .showCreateButton(false)
                .showHeader(false)
                .showFooter(false)
                .build()

            // These tags are what onCommentsLoaded compares to tell the item's child from the
            // answers child.
            childFragmentManager.beginTransaction().replace(R.id.comment_fragment_container, commentsFragment, "comment_fragment")
                .replace(R.id.comments_fragment_container, answersFragment, "comments_fragment")
                .commit()
        }
        /* ktlint-enable max-line-length */

        scrollContainer = holder.findView(R.id.scroll_container) as NestedScrollView?
        answerButton = holder.findView(R.id.button_create_answer) as Button?
        answerButton?.visibility = View.GONE

        setupView(holder.containerView)
        return holder.containerView
    }
    /* ktlint-enable unused-parameter */

    // Comments declaration

    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        NavigationActions.openAuthor(this, author, item.id, commentsFragment.loadSharedElements(item))
    }

    override fun onImageClicked(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int) {
        NavigationActions.openImageItem(this, item, index, commentsFragment.loadSharedElements(item))
    }

    // Answers declaration

    override fun onItemClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.openCommentOrTask(this, item)
    }

    override fun onCreateAnswerClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.openAnswerCreator(this, item)
    }

    override fun onAnswersClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.openAnswerList(this, item, showCreateButton)
    }

    override fun onCommentsLoaded(fragment: CommentsFragment, result: LoadResult<OoiDetailed>?) {
        if (fragment.tag == "comment_fragment") {
            // The comment within this fragment was loaded
            val comment = result?.allElements?.firstOrNull() as? Comment ?: return
            // For example, a comment labelled QUESTION gets the answerOn text, and any other
            // comment gets commentOn.
            answerButton?.text =
                getString(if (comment.hasLabel(Label.QUESTION)) R.string.answerOn else R.string.commentOn)
            answerButton?.visibility = if (showCreateButton) View.VISIBLE else View.GONE
            answerButton?.setOnClickListener {
                // Whether a user is present is checked at click time; without one the community
                // dialog opens instead of the answer creator.
                UserFeatureGate.observeHasUser(this) { hasUser ->
                    if (hasUser) {
                        NavigationActions.openAnswerCreator(this, comment)
                    } else {
                        NavigationActions.showCommunityDialog(this)
                    }
                }
            }
        } else if (fragment.tag == "comments_fragment" && result != null) {
            // The answers within this fragment has loaded new content
            val items = result.allElements

            // Trace: a first load of 3 answers stores 3 and returns; a later load of 4 scrolls
            // down; a load of 4 or fewer after that only updates the count.
            val previousCount = commentCount
            commentCount = items.size

            // Nothing to compare against on the first load
            if (previousCount == null) {
                return
            }

            // Scroll down only when more answers than before were loaded
            if (previousCount < items.size) {
                scrollContainer?.fullScroll(View.FOCUS_DOWN)
            }
        }
    }
}
