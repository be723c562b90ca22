/*
 * Shows the reviews, questions or tasks attached to one content item, hosting a CommentsFragment
 * child that loads them through a RelatedQuery, plus an add button and, for reviews, a rating bar.
 * create packs the arguments into a Bundle and onCreate reads them back, throwing if the id, title
 * or either type is missing. onCreateView builds the views and the child list. onActivityCreated
 * then observes the current user and, for reviews, the user's own assessment to decide what is
 * visible. Menu choices for tasks arrive through a local broadcast receiver that is registered
 * between onStart and onStop, and clicks in the child list come back through the
 * CommentsActionListener callbacks.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel.OoiAssessment
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.NewItemMenus
import com.zendelix.showcase.framework.NewItemMenus.ActionReceiver
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.EditCommentFragment.CommentType.QUESTION
import com.zendelix.showcase.modules.EditCommentFragment.CommentType.REVIEW

/**
 * Collection of reviews, questions or tasks & inspections attached to a related OOI.
 */
class OoiRelatedModuleFragment : NavigationRequest(), CommentsFragment.CommentsActionListener,
    TransitionUtils.SharedElementProvider {

    /**
     * Chooses the title, empty view, query type and add action; each when over it below covers all
     * three values.
     */
    enum class ModuleType {
        REVIEWS,
        QUESTIONS,
        TASKS
    }

    companion object {

        /**
         * Keys of the argument Bundle; create writes them and onCreate reads them, so a renamed
         * key must change in both places.
         */
        private const val ARG_TITLE = "module_title_id"
        private const val ARG_TYPE = "type"
        private const val ARG_RELATED_OOI_ID = "relatedOoiId"
        private const val ARG_RELATED_OOI_TYPE = "relatedOoiType"
        private const val ARG_RELATED_OOI_TITLE = "relatedOoiTitle"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"

        /**
         * The create button defaults to shown: when meta.premium is null the elvis yields true,
         * and otherwise it follows isUserAccess.
         */
        @JvmStatic
        fun newInstance(type: ModuleType, ooiSnippet: OoiSnippet): OoiRelatedModuleFragment {
            return create(
                type, ooiSnippet.id, ooiSnippet.type, ooiSnippet.title,
                ooiSnippet.meta.premium?.isUserAccess ?: true
            )
        }

        /**
         * Fragments must be built through this (or newInstance), because onCreate throws when the
         * id, title or type arguments are absent.
         */
        @JvmStatic
        fun create(
            type: ModuleType,
            relatedOoiId: String,
            relatedOoiType: OoiType,
            relatedOoiTitle: String,
            showCreateButton: Boolean
        ): OoiRelatedModuleFragment {
            val args = Bundle().apply {
                putSerializable(ARG_TYPE, type)
                putInt(ARG_TITLE, getTitleResId(type))
                putString(ARG_RELATED_OOI_ID, relatedOoiId)
                putSerializable(ARG_RELATED_OOI_TYPE, relatedOoiType)
                putString(ARG_RELATED_OOI_TITLE, relatedOoiTitle)
                putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
            }
            return OoiRelatedModuleFragment().apply {
                arguments = args
            }
        }

        @StringRes
        private fun getTitleResId(type: ModuleType): Int {
            return when (type) {
                ModuleType.REVIEWS -> R.string.contribution_reviews
                ModuleType.QUESTIONS -> R.string.contribution_questions
                ModuleType.TASKS -> R.string.tasks_and_inspections
            }
        }

        /**
         * Reviews and questions share the comments icon and set both title and text, while tasks
         * use their own icon and a title only.
         */
        fun createEmptyView(context: Context, type: ModuleType): EmptyViewConfig {
            val emptyViewConfig: EmptyViewConfig
            when (type) {
                ModuleType.REVIEWS -> emptyViewConfig = EmptyViewConfig.builder()
                    .setIcon(R.drawable.comments_empty)
                    .setTitle(context.getString(R.string.comments_firstReviewTitle))
                    .setText(context.getString(R.string.comments_firstReviewText))
                    .build()
                ModuleType.QUESTIONS -> emptyViewConfig = EmptyViewConfig.builder()
                    .setIcon(R.drawable.comments_empty)
                    .setTitle(context.getString(R.string.contribution_firstQuestion_title))
                    .setText(context.getString(R.string.contribution_firstQuestion_text))
                    .build()
                ModuleType.TASKS -> emptyViewConfig = EmptyViewConfig.builder()
                    .setIcon(R.drawable.tasks_empty)
                    .setTitle(context.getString(R.string.task_no_content))
                    .build()
            }
            return emptyViewConfig
        }
    }

    /**
     * Assigned in onCreate from the arguments; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var type: ModuleType
    private lateinit var relatedOoiId: String
    private lateinit var relatedOoiTitle: String
    private lateinit var relatedOoiType: OoiType

    /**
     * Null until the user observer delivers a user; while null, the add button and the rating bar
     * open the community dialog instead of an editor.
     */
    private var user: User? = null
    /**
     * The user's existing assessment of the item; a non-null id means a review already exists, so
     * the add button is kept hidden.
     */
    private var assessment: OoiAssessment? = null

    /**
     * Starts GONE and is only made visible by the user observer in onActivityCreated.
     */
    private var fabAdd: View? = null

    // Ratings

    private var ratingView: RatingView? = null

    // ViewModels

    private lateinit var viewModel: CurrentUserViewModel

    private lateinit var ooiAssessmentViewModel: OoiAssessmentViewModel

    private var broadcastReceiver: ActionReceiver? = null

    /**
     * Overwritten in onCreate; getBoolean returns false when the key is absent, so a Bundle
     * without it hides creation.
     */
    private var showCreateButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // R.id.new_task opens TaskEditFragment with false as the second argument and
        // R.id.new_inspection opens it with true; any other action id is ignored.
        broadcastReceiver = object : ActionReceiver() {
            override fun onActionSelected(actionId: Int) {
                if (actionId == R.id.new_task) {
                    navigationHost().navigate(
                        TaskEditFragment.newInstance(
                            null, false, relatedOoiId,
                            relatedOoiType, relatedOoiTitle
                        ), null
                    )
                } else if (actionId == R.id.new_inspection) {
                    navigationHost().navigate(
                        TaskEditFragment.newInstance(
                            null, true, relatedOoiId,
                            relatedOoiType, relatedOoiTitle
                        ), null
                    )
                }
            }
        }

        // Providers scoped to this fragment, so both view models live as long as the fragment
        // does.
        val factory = ViewModelProvider(this)
        viewModel = factory.get(CurrentUserViewModel::class.java)
        ooiAssessmentViewModel = factory.get(OoiAssessmentViewModel::class.java)

        val args = arguments
                ?: throw IllegalArgumentException("Must not be started without relatedOoiId argument")

        relatedOoiId = args.getString(ARG_RELATED_OOI_ID)
                ?: throw IllegalArgumentException("Must not be started without relatedOoiId argument")
        relatedOoiTitle = args.getString(ARG_RELATED_OOI_TITLE)
                ?: throw IllegalArgumentException("Must not be started without relatedOoiTitle argument")
        relatedOoiType = (args.getSerializable(ARG_RELATED_OOI_TYPE) as? OoiType
                ?: throw IllegalArgumentException("Must not be started without relatedOoiType argument"))
        type = (args.getSerializable(ARG_TYPE) as? ModuleType
                ?: throw IllegalArgumentException("Must not be started without type argument"))
        showCreateButton = args.getBoolean(ARG_SHOW_CREATE_BUTTON)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_ooi_comments_and_tasks_module, inflater, container)

        setToolbar(layoutHolder.findViewById(R.id.toolbar))

        // Hidden at first so that it does not show before the user and assessment are known, or at
        // all when creation is disabled.
        fabAdd = layoutHolder.findViewById<View>(R.id.fab_add)?.apply {
            visibility = View.GONE
        }

        fabAdd?.setOnClickListener {
            // A null user means nobody is signed in, so the click opens the community dialog
            // instead.
            if (user != null) {
                when (type) {
                    ModuleType.REVIEWS -> {
                        navigationHost().navigate(
                            EditCommentFragment.createFragment(
                                null, REVIEW, relatedOoiId,
                                relatedOoiType, relatedOoiTitle
                            ), loadSharedElements()
                        )
                    }
                    ModuleType.QUESTIONS -> {
                        navigationHost().navigate(
                            EditCommentFragment.createFragment(
                                null, QUESTION, relatedOoiId,
                                relatedOoiType, relatedOoiTitle
                            ), loadSharedElements()
                        )
                    }
                    // Tasks open an action sheet rather than an editor; its choices are handled by
                    // the ActionReceiver registered in onStart.
                    ModuleType.TASKS -> {
                        val actionSheet = NewItemMenus.create(
                            true, R.menu.new_task_menu,
                            null, R.drawable.ic_clear_24dp, null, null, null
                        )
                        navigationHost().navigate(actionSheet as BaseFragment)
                    }
                }
            } else {
                NavigationActions.showCommunityDialog(this@OoiRelatedModuleFragment)
            }
        }

        val ratingLayout = layoutHolder.findViewById<View>(R.id.rating_layout)
        // The rating row appears only for reviews when creation is allowed; every other case
        // collapses it.
        if (type == ModuleType.REVIEWS && showCreateButton) {
            ratingLayout?.visibility = View.VISIBLE

            ratingView = layoutHolder.findViewById(R.id.rating_view)
            // INVISIBLE rather than GONE, so it keeps its space until the assessment arrives and
            // onActivityCreated shows it.
            ratingView?.visibility = View.INVISIBLE
            // The tap is ignored until an assessment has loaded. After that, it opens the review
            // editor with that assessment's id and the chosen value, for example 4.0, and then
            // resets the bar to 0.0.
            ratingView?.setOnRatingChangedListener(RatingView.OnRatingChangedListener { rating ->
                assessment?.let { currentAssessment ->
                    if (user != null) {
                        navigationHost().navigate(
                            EditCommentFragment.createFragment(
                                currentAssessment.id,
                                REVIEW,
                                relatedOoiId,
                                relatedOoiType,
                                relatedOoiTitle,
                                rating
                            ), this@OoiRelatedModuleFragment.loadSharedElements()
                        )
                    } else {
                        NavigationActions.showCommunityDialog(this@OoiRelatedModuleFragment)
                    }

                    ratingView?.setRating(0.0, false)
                }
            })
        } else {
            ratingLayout?.visibility = View.GONE
        }


        // After recreation the child manager already holds the list, so a new one is added only
        // when the container is empty; otherwise it would be replaced and its state lost.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // Skips the commit when canExecuteTransaction rejects it, leaving the container empty
            // for this pass.
            if (canExecuteTransaction(this)) {
                val context = requireContext()
                val emptyViewConfig = createEmptyView(context, type)
                val query = buildRelatedQuery(type)

                val fragment = CommentsFragment.builder()
                    .query(query)
                    .emptyViewConfig(emptyViewConfig)
                    .showCreateButton(showCreateButton)
                    .build()
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
            }
        }
        setFragmentContainer(layoutHolder.findViewById<View>(R.id.fragment_container))

        return layoutHolder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With creation disabled, the add button stays GONE and the rating row is already
        // collapsed, so neither observer is needed.
        if (!showCreateButton) {
            return
        }

        // Each user update shows the button unless an assessment with an id is known. It can
        // therefore be visible while the user is null, in which case a click shows the community
        // dialog.
        viewModel.user.observe(lifecycleOwner(), Observer<User?> {
            user = it
            fabAdd?.visibility = if (assessment?.id != null) View.GONE else View.VISIBLE
        })

        if (type == ModuleType.REVIEWS) {
            // Shows the user's existing rating, or 0.0 when there is none, and reveals the bar. It
            // also hides the button when a review exists, which covers the case where the user
            // observer fired first.
            ooiAssessmentViewModel.loadAssessment(relatedOoiId).observe(lifecycleOwner(), Observer {
                assessment = it

                ratingView?.setRating(assessment?.assessment ?: 0.0, false)
                ratingView?.visibility = View.VISIBLE

                if (assessment?.id != null) {
                    fabAdd?.visibility = View.GONE
                }
            })
        }
    }

    /**
     * Maps each module type to the matching RelatedQuery type for this item, newest ordering taken
     * from the creation date.
     */
    private fun buildRelatedQuery(type: ModuleType): RelatedQuery {
        val relatedQueryType: RelatedQuery.Type
        when (type) {
            ModuleType.REVIEWS -> relatedQueryType = RelatedQuery.Type.REVIEWS
            ModuleType.QUESTIONS -> relatedQueryType = RelatedQuery.Type.QUESTIONS
            ModuleType.TASKS -> relatedQueryType = RelatedQuery.Type.TASKS
        }

        return RelatedQuery.builder()
            .id(relatedOoiId)
            .type(relatedQueryType)
            .sortBy(RelatedQuery.SortBy.CREATED_AT)
            .build()
    }

    /**
     * Registered while the fragment is started and unregistered in onStop, so menu choices are
     * handled only while it is visible.
     */
    override fun onStart() {
        super.onStart()

        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                it,
                ActionReceiver.createIntentFilter()
            )
        }
    }

    /**
     * Unregistered before super.onStop, while requireContext still returns the same context that
     * was used for registering.
     */
    override fun onStop() {
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(it)
        }
        super.onStop()
    }

    /**
     * Opens the author, passing the child list's shared elements for the tapped item so the
     * transition can animate them.
     */
    override fun onAuthorClicked(
        commentsFragment: CommentsFragment,
        item: OoiDetailed,
        author: Author
    ) {
        NavigationActions.openAuthor(
            this, author, item.id,
            commentsFragment.loadSharedElements(item)
        )
    }

    override fun onImageClicked(commentsFragment: CommentsFragment, item: OoiDetailed, imageIndex: Int) {
        NavigationActions.openImageItem(this, item, imageIndex, commentsFragment.loadSharedElements(item))
    }

    override fun onItemClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.openCommentOrTask(this, item)
    }

    override fun onCreateAnswerClicked(fragment: CommentsFragment, item: OoiDetailed) {
        NavigationActions.openAnswerCreator(this, item)
    }

    override fun onAnswersClicked(fragment: CommentsFragment, item: OoiDetailed) {
        // Forwards showCreateButton, so the answer list hides its own creation option whenever
        // this module does.
        NavigationActions.openAnswerList(this, item, showCreateButton)
    }

    /**
     * The extras are ignored. The result is the rating view's parent with its transition name, or
     * an empty list when no rating view was set up, which happens for questions and tasks or when
     * creation is disabled.
     */
    override fun loadSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedViewPairs = mutableListOf<Pair<View, String>>()

        (ratingView?.parent as? View)?.let { ratingLayout ->
            sharedViewPairs.add(
                Pair.create(ratingLayout, ViewCompat.getTransitionName(ratingLayout))
            )
        }

        return sharedViewPairs
    }
}
