/*
 * Shows the rating summary for one object, with its average, its count and a percentage bar per
 * star level, above an embedded CommentsFragment that lists at most two reviews, newest first.
 * newInstance packs the arguments into a Bundle and onCreate reads them back, throwing when a
 * required one is missing. onCreateView builds the child fragment, the summary and the buttons.
 * The fragment implements the comments listener interfaces: click callbacks route to navigation
 * helpers, and onCommentsLoaded shows the "further reviews" button only when the total exceeds
 * two. refreshComments asks the existing child to reload.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zendelix.format.FormattedText
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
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
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.EditCommentFragment
import com.zendelix.showcase.modules.OoiRelatedModuleFragment
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.livecontent.LoadResult
import java.text.DecimalFormat
import kotlin.math.roundToInt

class OoiRatingsFragment : BaseFragment(), CommentsFragment.CommentsActionListener, CommentsFragment.CommentsLoadListener {

    companion object {
        /**
         * The tag lets onCreateView skip adding the child twice and lets refreshComments find it
         * again.
         */
        private const val FRAGMENT_TAG_COMMENTS = "comments_fragment"

        @JvmStatic
        fun newInstance(
            ooiId: String,
            ooiTitle: String,
            ooiType: OoiType,
            rating: Double,
            ratingCount: Int,
            ratingDetails: RatingDetails, //for statistics
            showCreateButton: Boolean
        ): OoiRatingsFragment {
            // These keys must match the ones onCreate reads; ratingDetails is written with
            // BundleUtils.put and read back with BundleUtils.getRatingDetails.
            val args = Bundle().apply {
                putString("ooi_id", ooiId)
                putString("ooi_title", ooiTitle)
                putSerializable("ooi_type", ooiType)
                putDouble("rating", rating)
                putInt("rating_count", ratingCount)
                putBoolean("show_create_button", showCreateButton)
                BundleUtils.put(this, "rating_details", ratingDetails)
            }

            return OoiRatingsFragment().apply {
                arguments = args
            }
        }
    }

    // region Params
    private lateinit var ooiId: String
    private lateinit var ooiTitle: String
    private lateinit var ooiType: OoiType
    /**
     * Zero, whether by default or from the arguments, hides the whole rating block in
     * onCreateView.
     */
    private var rating: Double = 0.0
    private var ratingCount: Int = 0
    private lateinit var ratingDetails: RatingDetails
    private var showCreateButton: Boolean = true
    // endregion

    // region UI
    private var ratingText: TextView? = null
    /**
     * Views are nullable because they exist only after onCreateView assigns them from the inflated
     * layout.
     */
    private var ratingView: RatingView? = null
    private var ratingCountText: TextView? = null
    private var fiveStarView: PercentageView? = null
    private var fourStarView: PercentageView? = null
    private var threeStarView: PercentageView? = null
    private var twoStarView: PercentageView? = null
    private var oneStarView: PercentageView? = null

    /**
     * Its visibility is driven by onCommentsLoaded, not by the rating data.
     */
    private var showReviewsButton: Button? = null
    private var createReviewButton: Button? = null
    // endregion

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ooiId, ooiTitle, ooiType and ratingDetails are mandatory and throw when missing, while
        // rating and ratingCount fall back to 0.
        val arguments = arguments ?: throw IllegalArgumentException("Must not be started without arguments")
        ooiId = arguments.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        ooiTitle = arguments.getString("ooi_title") ?: throw IllegalArgumentException("Must not be started without ooiTitle argument")
        ooiType = arguments.getSerializable("ooi_type") as? OoiType ?: throw IllegalArgumentException("Must not be started without ooiType argument")
        rating = arguments.getDouble("rating", 0.0)
        ratingCount = arguments.getInt("rating_count", 0)
        ratingDetails = (BundleUtils.getRatingDetails(arguments, "rating_details") ?: throw IllegalArgumentException("Must not be started without ratingDetails argument"))
        // Bundle.getBoolean without a default returns false for a missing key, so the true
        // fallback applies only when arguments is null.
        showCreateButton = getArguments()?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_ratings_preview, inflater, container)

        // Add fragment
        if (canExecuteTransaction(this) && childFragmentManager.findFragmentByTag(FRAGMENT_TAG_COMMENTS) == null) {
            // The child fragment manager keeps the added child across view recreation, so the tag
            // lookup avoids stacking a second CommentsFragment on top of it.
            val emptyViewConfig = EmptyViewConfig.builder()
                .text(requireContext().getString(R.string.comments_firstReviewText))
                .showIcon(false)
                .build()

            // The query fetches reviews of this object sorted by creation time and limit(2) caps
            // the list at two. Header and footer are off because this fragment's own buttons cover
            // "show more" and "create".
            val commentsFragment = CommentsFragment.builder()
                .query(
                    RelatedQuery.builder()
                        .id(ooiId)
                        .type(RelatedQuery.Type.REVIEWS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
                )
                .emptyViewConfig(emptyViewConfig)
                .showHeader(false)
                .showFooter(false)
                .limit(2)
                .showCreateButton(showCreateButton)
                .build()
            // commit() is asynchronous, so the child may not be findable by tag until the
            // transaction runs.
            childFragmentManager.beginTransaction().add(R.id.comments_fragment_container, commentsFragment, FRAGMENT_TAG_COMMENTS).commit()
        }

        // Views
        val ratingLayout = holder.findView<ViewGroup>(R.id.rating_layout)
        ratingText = holder.findView(R.id.text_rating)
        ratingView = holder.findView(R.id.rating_view)
        ratingCountText = holder.findView(R.id.text_rating_count)
        fiveStarView = holder.findView(R.id.percentage_view_five_star)
        fourStarView = holder.findView(R.id.percentage_view_four_star)
        threeStarView = holder.findView(R.id.percentage_view_three_star)
        twoStarView = holder.findView(R.id.percentage_view_two_star)
        oneStarView = holder.findView(R.id.percentage_view_one_star)

        // Set data
        if (rating <= 0 || ratingCount <= 0) {
            // Hidden when either value is not positive, which also keeps the percentage division
            // below from dividing by zero.
            ratingLayout.visibility = View.GONE
        } else {
            ratingLayout.visibility = View.VISIBLE
            // Tapping the summary opens the same reviews module as the "further reviews" button.
            ratingLayout.setOnClickListener {
                // Navigate to all reviews
                navigator().navigate(
                    OoiRelatedModuleFragment.create(
                        OoiRelatedModuleFragment.ModuleType.REVIEWS,
                        ooiId,
                        ooiType,
                        ooiTitle,
                        showCreateButton
                    ),
                    null
                )
            }

            // "#.#" keeps at most one decimal and drops a trailing zero: 4.0 shows as "4", and
            // 4.25 shows as "4.2" because DecimalFormat rounds half-even.
            ratingText?.text = DecimalFormat("#.#").format(rating)
            ratingView?.setRating(rating, false)
            ratingCountText?.text = FormattedText.create(requireContext()).withValue(ratingCount.toString()).build()

            // Each bar is that star level's share of ratingCount, rounded. For example, 7
            // five-star ratings out of 12 gives 58.33, shown as 58. Rounded shares need not add up
            // to 100: three equal thirds give 33 each, 99 in total.
            fiveStarView?.setPercentage((ratingDetails.fiveStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            fourStarView?.setPercentage((ratingDetails.fourStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            threeStarView?.setPercentage((ratingDetails.threeStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            twoStarView?.setPercentage((ratingDetails.twoStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
            oneStarView?.setPercentage((ratingDetails.oneStar.toDouble() / ratingCount.toDouble() * 100).roundToInt())
        }

        showReviewsButton = holder.findView(R.id.button_show_further_reviews)
        // The button stays hidden until the child reports its load result, even if reviews exist.
        showReviewsButton?.visibility = View.GONE // Will automatically be shown if count > 2 -> see callback: onCommentsLoaded()
        showReviewsButton?.setOnClickListener {
            navigator().navigate(
                OoiRelatedModuleFragment.create(
                    OoiRelatedModuleFragment.ModuleType.REVIEWS,
                    ooiId,
                    ooiType,
                    ooiTitle,
                    showCreateButton
                ),
                null
            )
        }

        // Button for creating a new review
        createReviewButton = holder.findView(R.id.button_create_review)
        // Only visibility changes; the click listener below is still attached.
        if (!showCreateButton) {
            createReviewButton?.visibility = View.GONE
        }

        // Button for creating a new review
        createReviewButton?.setOnClickListener {
            // The callback checks for a signed-in user. With one, it opens the review editor for
            // this object; without one, it shows the community dialog instead.
            UserFeatureGate.observeHasUser(this) { hasUser ->
                if (hasUser) {
                    // Open ui for writing review
                    navigator().navigate(
                        EditCommentFragment.createFragment(
                            null,
                            EditCommentFragment.CommentType.REVIEW,
                            ooiId,
                            ooiType,
                            ooiTitle
                        ),
                        null
                    )
                } else {
                    // No user present
                    showCommunityDialog(this)
                }
            }
        }

        // containerView is the root inflated from fragment_ratings_preview.
        return holder.containerView
    }
    // endregion

    // region Public API
    /**
     * Reloads the comments
     */
    fun refreshComments() {
        // Returns without touching the child when this fragment is detached or its state is
        // already saved.
        if (isDetached || isStateSaved) return

        (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_COMMENTS) as? CommentsFragment)?.let {
            // The safe cast makes this a no-op when no CommentsFragment was added, for example
            // when canExecuteTransaction returned false in onCreateView.
            it.reload()
        }
    }
    // endregion

    // region Interface implementations: CommentsActionListener
    override fun onCreateAnswerClicked(fragment: CommentsFragment, item: OoiDetailed) {
        // Open the answer creator
        openAnswerCreator(this, item)
    }

    override fun onItemClicked(fragment: CommentsFragment, item: OoiDetailed) {
        // Item taps are routed through openCommentOrTask with this fragment as the host.
        openCommentOrTask(this, item)
    }

    /**
     * The author screen gets the item's id and the child's shared elements for the tapped item.
     */
    override fun onAuthorClicked(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        // Open author details
        openAuthor(this, author, item.id, commentsFragment.loadSharedElements(item))
    }

    override fun onAnswersClicked(fragment: CommentsFragment, item: OoiDetailed) {
        // showCreateButton is passed on, so the answer list uses the same create-button setting as
        // this screen.
        openAnswerList(this, item, showCreateButton)
    }

    override fun onImageClicked(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int) {
        // index is the position of the tapped image within the item.
        openImageItem(this, item, index, commentsFragment.loadSharedElements(item))
    }
    // endregion

    // region Interface implementations: CommentsLoadListener
    override fun onCommentsLoaded(fragment: CommentsFragment, loadResult: LoadResult<OoiDetailed>?) {
        // A null result or pager counts as 0. The threshold matches the child's limit of two: a
        // total of 3 shows the button, and a total of 2 hides it.
        if ((loadResult?.pager?.getTotalCount() ?: 0) > 2) {
            showReviewsButton?.visibility = View.VISIBLE
        } else {
            showReviewsButton?.visibility = View.GONE
        }
    }
    // endregion
}
