/*
 * Builds and runs an editor screen for a comment attached to another object: a rated review, a
 * question, an answer, or an image comment. The companion factory packs the comment type, the
 * related object's id, title and type, an optional comment id, an assessment, a label and a text
 * into the arguments, plus a nested initial-args bundle. onCreate reads these back and requires
 * the mandatory ones. onCreateView shows or hides the rating, question, text and date controls by
 * type and feeds user edits into the view model's builder through edit. Loaded data flows back
 * through onOoiLoaded and the assessment observer, and either can replace this screen by
 * navigating back and then opening a new instance of this editor.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewFinder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.showcase.viewmodel.CommentViewModel
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.RateAppDialogFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.framework.views.RatingView
import java.util.concurrent.TimeUnit

/**
 * The generic base fixes the edited model to Comment and its Builder. Implementing
 * DatePickerListener lets onDateChanged receive the date chosen in the picker opened from the
 * experienced-at button.
 */
class EditCommentFragment : BaseEditOoiFragment<Comment, Comment.Builder>(), DatePickerFragment.DatePickerListener {

    /**
     * Decides which controls are shown and which redirects apply. It is lateinit and set in
     * onCreate, so reading it any earlier throws.
     */
    private lateinit var type: CommentType

    private lateinit var relatedOoiId: String
    private lateinit var relatedOoiTitle: String
    private lateinit var relatedOoiType: OoiType

    /**
     * Both stay null unless createFragment was given a label or text. For ANSWER, a QUESTION label
     * selects the answer header and hint; any other label, or null, selects the generic comment
     * strings.
     */
    private var relatedCommentLabel: Label? = null
    private var relatedCommentText: String? = null

    /**
     * Used both to render experiencedAt for display and to turn picked milliseconds into the ISO
     * 8601 string stored on the builder.
     */
    private lateinit var dateFormatter: Labels

    /* UI elements */
    private var ratingView: RatingView? = null

    private var commentEditText: EditText? = null
    private var experiencedAtButton: SelectionButton? = null

    /**
     * Kept apart from the edit view model and used only for REVIEW, to load any existing
     * assessment of the related object.
     */
    private lateinit var ooiAssessmentViewModel: OoiAssessmentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same set serves as both the shared-element enter and return transition, so bounds
        // and transform animate together over 250 ms in both directions.
        val transitionSet = TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(ChangeBounds())
                .addTransition(ChangeTransform())
                .setDuration(250)
        sharedElementEnterTransition = transitionSet
        sharedElementReturnTransition = transitionSet
        // Adjust transition
        enterTransition = Fade().addTarget(R.id.scroll_container)

        val arguments = arguments

        // requireNotNull throws IllegalArgumentException with the given message when a key is
        // missing. For the serializable keys, the as? cast also turns a value of the wrong type
        // into null, so storing a String under ARG_TYPE fails here too.
        relatedOoiId = requireNotNull(arguments?.getString(ARG_RELATED_OOI_ID)) { "Must not be started without relatedOoiId argument" }
        relatedOoiTitle = requireNotNull(arguments?.getString(ARG_RELATED_OOI_TITLE)) { "Must not be started without relatedOoiTitle argument" }
        relatedOoiType = requireNotNull(arguments?.getSerializable(ARG_RELATED_OOI_TYPE) as? OoiType) { "Must not be started without relatedOoiType argument" }

        type = requireNotNull(arguments?.getSerializable(ARG_TYPE) as? CommentType) { "Must not be started without type argument" }

        // Optional values: as? turns a missing or wrong-typed entry into null instead of throwing.
        relatedCommentLabel = arguments?.getSerializable(KEY_RELATED_COMMENT_LABEL) as? Label
        relatedCommentText = arguments?.getString(KEY_RELATED_COMMENT_TEXT)

        // Throws IllegalArgumentException unless the nested initial-args bundle holds a non-empty
        // id, a title and a type. An empty related id therefore passes the top-level check above
        // but fails here.
        showDiscardDialogIfDirty()

        // Scoped to this fragment, so it survives configuration changes but is not shared with
        // other screens.
        ooiAssessmentViewModel = ViewModelProvider(this).get(OoiAssessmentViewModel::class.java)

        val context = requireContext()
        dateFormatter = FormatterFactory.create(context).createLabels()
    }

    /**
     * Only validates the nested bundle written by createFragment; a fragment whose arguments were
     * built any other way fails here during onCreate.
     */
    private fun showDiscardDialogIfDirty() {
        val initialArgs = arguments?.getBundle(ARG_INITIAL_ARGS)
        val relatedOoiId = initialArgs?.getString(ARG_RELATED_OOI_ID)
        val relatedOoiTitle = initialArgs?.getString(ARG_RELATED_OOI_TITLE)
        val relatedOoiType = initialArgs?.getSerializable(ARG_RELATED_OOI_TYPE) as? OoiType

        if (relatedOoiId.isNullOrEmpty() || relatedOoiTitle == null || relatedOoiType == null) {
            throw IllegalArgumentException("Invalid InitialArgs provided")
        }
    }

    override fun getLayoutRes() = R.layout.layout_edit_comment

    override fun isTitleVisible(): Boolean {
        return false
    }

    override fun isStaticMapEnabled(): Boolean {
        return false
    }

    override fun onEditGeometry() {
        // Empty
    }

    /**
     * The base class uses the returned model as viewModel; every edit lambda in this class writes
     * into its builder.
     */
    override fun createViewModel(): EditOoiViewModel<Comment, Comment.Builder> {
        return ViewModelProvider(this).get(CommentViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Wraps the view inflated by the base class from getLayoutRes, so every find below
        // searches that hierarchy.
        val viewFinder = ViewFinder(super.onCreateView(inflater, container, savedInstanceState))

        rightButton?.visibility = View.GONE

        val ratingLayout: View?
        ratingLayout = viewFinder.find(R.id.rating_layout)
        ratingView = viewFinder.find(R.id.rating_view) as RatingView?

        if (type == CommentType.REVIEW) {
            ratingLayout?.visibility = View.VISIBLE
            // createFragment always stores this key, so the 0.0 fallback applies only to arguments
            // built elsewhere; non-review types are stored as 0.0 anyway.
            val assessment = arguments?.getDouble(ARG_ASSESSMENT, 0.0) ?: 0.0
            ratingView?.setRating(assessment, false)
            ratingView?.setOnRatingChangedListener(object : RatingView.OnRatingChangedListener {
                override fun onRatingChanged(rating: Double) {
                    // Every rating change is written straight into the builder; the current-data
                    // parameter is not needed here.
                    viewModel.edit { builder, _ ->
                        builder.assessment(rating)
                    }
                }
            })
        } else {
            ratingLayout?.visibility = View.GONE
        }

        val relatedCommentText = arguments?.getString(KEY_RELATED_COMMENT_TEXT)
        val questionTextView = viewFinder.find(R.id.question_text) as TextView?
        if (type == CommentType.ANSWER && !relatedCommentText.isNullOrBlank() && relatedOoiType == OoiType.COMMENT) {
            questionTextView?.visibility = View.VISIBLE
            questionTextView?.text = relatedCommentText
        } else {
            questionTextView?.visibility = View.GONE
        }

        val commentTextView: TextView? = viewFinder.find(R.id.header_edit_text_comment) as TextView?
        commentEditText = viewFinder.find(R.id.edit_text_comment) as EditText?
        if (type == CommentType.IMAGES) {
            commentTextView?.visibility = View.GONE
            commentEditText?.visibility = View.GONE
        } else {
            commentTextView?.visibility = View.VISIBLE
            // For IMAGES this branch is not reached, because the text header and field are hidden
            // above.
            commentTextView?.setText(
                    when (type) {
                        CommentType.REVIEW -> R.string.comment_optional
                        CommentType.QUESTION -> R.string.question_edit_header
                        CommentType.ANSWER -> if (relatedCommentLabel == Label.QUESTION) R.string.answer_edit_header else R.string.comment
                        else -> 0
                    }
            )

            commentEditText?.setHint(
                    when (type) {
                        CommentType.REVIEW -> R.string.comment_hint
                        CommentType.QUESTION -> R.string.question_text_required
                        CommentType.ANSWER -> if (relatedCommentLabel == Label.QUESTION) R.string.answer_text_required else R.string.comment_text_required
                        else -> 0
                    }
            )
            commentEditText?.visibility = View.VISIBLE
            // Each change writes the full string twice: as longText inside a texts object rebuilt
            // from currentData.texts, and as the teaser text.
            registerTextWatcher(commentEditText, object : EditableTextWatcher() {
                override fun afterTextChanged(editable: Editable) {
                    viewModel.edit { builder, currentData ->
                        val texts = currentData.texts.toBuilder().longText(editable.toString()).build()
                        builder.texts(texts)
                        builder.teaserText(editable.toString())
                    }
                }
            })
        }

        experiencedAtButton = viewFinder.find(R.id.btn_experienced_at) as SelectionButton?
        val detailsLayout = viewFinder.find(R.id.new_comment_details_layout) as ViewGroup
        if (type == CommentType.REVIEW) {
            // The experienced-at row appears only for reviews of tours; every other combination
            // hides it.
            if (relatedOoiType == OoiType.TOUR) {
                detailsLayout.visibility = View.VISIBLE
                experiencedAtButton?.setStartImage(R.drawable.ic_date_range_24dp)
                experiencedAtButton?.setOnClickListener {
                    // Passes the current time, a time 365 days earlier
                    // (TimeUnit.DAYS.toMillis(365) = 31,536,000,000 ms) and the current time
                    // again, with the picker's class name as the tag.
                    showIfAbsent(
                            DatePickerFragment
                                    .newInstance(System.currentTimeMillis(),
                                            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                                            System.currentTimeMillis()),
                            DatePickerFragment::class.java.name
                    )
                }

            } else {
                detailsLayout.visibility = View.GONE
            }

        } else {
            detailsLayout.visibility = View.GONE
        }

        leftButton?.isEnabled = false

        return viewFinder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Observing with viewLifecycleOwner ties the subscription to the view, so it ends when the
        // view is destroyed.
        super.onActivityCreated(savedInstanceState)

        if (type == CommentType.REVIEW) {
            // Load an existing assessment of the related ooi.
            ooiAssessmentViewModel.loadAssessment(relatedOoiId).observe(viewLifecycleOwner, Observer { assessment ->

                if (!onNavigationEvent(assessment)) {
                    // Prevent further processing.
                    return@Observer
                }

                // A value from the loaded assessment wins; if it is null, the argument value is
                // used instead, which is 0.0 for a new review.
                val initialAssessment = arguments?.getDouble(ARG_ASSESSMENT, 0.0) ?: 0.0
                ratingView?.setRating(assessment.assessment ?: initialAssessment, false)
            })
        }
    }

    override fun onSaved() {
        // Offer the rate app dialog for assessments of 3 or more
        if ((viewModel.asLiveData().value?.assessment ?: .0) >= 3) {
            if (fragmentManager != null) {
                showIfAbsent(RateAppDialogFragment.create(), "javaClass")
            }
        }
        super.onSaved()
    }

    override fun getDeleteMessageRes(): Int {
        return R.string.alert_delete_text
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_discard_comment
    }

    override fun isTrackRecentlyViewed(): Boolean {
        return false
    }

    // ------------------------------------------------------------------------
    // Binding
    // ------------------------------------------------------------------------

    override fun onOoiLoaded(comment: Comment?) {
        // A null comment leaves all views unchanged.
        if (comment == null) {
            return
        }

        val arguments = this.arguments
        // The id is stored only once, so a newly created comment gets an id that onNavigationEvent
        // and redirectIfQuestion can read later.
        if (arguments != null && !arguments.containsKey(ARG_OOI_ID)) {
            // Remember the id of the loaded comment.
            arguments.putString(ARG_OOI_ID, comment.id)
        }

        // Find out if we have to redirect to another module.
        if (!redirectIfQuestion(comment)) {
            return
        }

        // A null experiencedAt clears the sub text, so a date removed from the data also
        // disappears from the button.
        comment.experiencedAt?.let {
            experiencedAtButton?.subText = dateFormatter.fromNameAndSuffix(comment.experiencedAt).getLabel(131092)
        } ?: run {
            experiencedAtButton?.subText = null

        }
        // Applied for every type, even when the rating layout is hidden.
        ratingView?.setRating(comment.assessment, false)

        // Binds the long text, matching what afterTextChanged writes as longText.
        TextViewUtils.setTextIfNotFocused(commentEditText, comment.texts?.long)
    }

    override fun onDateChanged(fragment: DatePickerFragment, millis: Long) {
        // The picked milliseconds are stored as an ISO 8601 string, not as a number.
        viewModel.edit { builder, _ ->
            builder.experiencedAt(dateFormatter.fromMillis(millis).formatIso8601())
        }
    }

    /**
     * Redirects to a new [EditCommentFragment] if the requested one does not match
     * to the loaded one.
     *
     * @param assessment
     * @return `true` if no redirect was performed.
     */
    private fun onNavigationEvent(assessment: OoiAssessmentViewModel.OoiAssessment): Boolean {
        // Redirects only when the loaded assessment has an id that differs from ARG_OOI_ID. For
        // example, a new review opened without an id for an object that already has assessment "x"
        // leaves this screen and opens the editor for "x" with its score. A null id means there is
        // no prior assessment, so the screen stays.
        if (assessment.id != null && assessment.id != arguments?.getString(ARG_OOI_ID)) {
            // A missing score is passed on as 0.0.
            val assessmentScore = assessment.assessment ?: .0

            // Leave this module.
            navigateBack()
            // Go to the new target
            navigationDelegate.navigate(
                    createFragment(
                            assessment.id,
                            CommentType.REVIEW,
                            relatedOoiId,
                            relatedOoiType,
                            relatedOoiTitle,
                            assessmentScore
                    ),
                    null
            )
            return false
        }
        return true
    }

    /**
     * Redirects from the normal comment module to the question module if the loaded comment contains
     * the [Label.QUESTION] label.
     *
     * @param comment
     * @return `true` if no redirect was performed.
     */
    private fun redirectIfQuestion(comment: Comment): Boolean {
        // The type check stops a QUESTION editor from redirecting to itself. The new fragment
        // reuses ARG_OOI_ID, which onOoiLoaded has just stored.
        if (comment.labels.contains(Label.QUESTION) && type != CommentType.QUESTION) {
            // Leave this module.
            navigateBack()
            // Go to the new target
            navigationDelegate.navigate(
                    createFragment(
                            arguments?.getString(ARG_OOI_ID),
                            CommentType.QUESTION,
                            relatedOoiId,
                            relatedOoiType,
                            relatedOoiTitle
                    ),
                    null
            )
            return false
        }
        return true
    }

    /**
     * IMAGES can only be created, never edited, because createFragment rejects an ooiId for that
     * type.
     */
    enum class CommentType {
        REVIEW,
        QUESTION,
        ANSWER,
        IMAGES
    }

    // ------------------------------------------------------------------------
    // Companion
    // ------------------------------------------------------------------------

    companion object CommentEditFactory {

        /**
         * Bundle keys shared by the factory and the readers above. The related-object keys and
         * ARG_ASSESSMENT appear in both the top-level and the nested initial-args bundle, while
         * ARG_LABEL is written only to the nested one.
         */
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_MODULE_TITLE_ID = "module_title_id"
        private const val ARG_INITIAL_ARGS = "initial_args"
        private const val ARG_LABEL = "label"

        private const val ARG_RELATED_OOI_ID = "relatedOoiId"
        private const val ARG_RELATED_OOI_TYPE = "relatedOoiType"
        private const val KEY_RELATED_COMMENT_LABEL = "related_comment_label"
        private const val KEY_RELATED_COMMENT_TEXT = "related_comment_text"

        private const val ARG_TYPE = "type"
        private const val ARG_ASSESSMENT = "assessment"
        private const val ARG_RELATED_OOI_TITLE = "relatedOoiTitle"

        @JvmStatic
        fun newInstance(type: CommentType, relatedOoiId: String, relatedOoiType: OoiType, relatedOoiTitle: String): EditCommentFragment {
            // Starts a new comment: no id, a stored assessment of 0.0, and no related label or
            // text.
            return createFragment(null, type, relatedOoiId, relatedOoiType, relatedOoiTitle)
        }

        @JvmStatic
        fun fromSnippet(comment: CommentSnippet): EditCommentFragment {
            // A snippet with the QUESTION label opens as QUESTION and anything else as REVIEW, so
            // ANSWER and IMAGES never come from here. The assessment is kept only for reviews, and
            // a null title becomes "".
            val type = if (comment.labels.contains(Label.QUESTION)) CommentType.QUESTION else CommentType.REVIEW
            val assessment = if (type == CommentType.REVIEW) comment.assessment else null
            return createFragment(
                    comment.id,
                    type,
                    comment.`for`.id,
                    comment.`for`.type,
                    comment.`for`.title ?: "",
                    assessment
            )
        }

        @JvmStatic
        fun createFragment(
                ooiId: String? = null,
                type: CommentType,
                relatedOoiId: String,
                relatedOoiType: OoiType,
                relatedOoiTitle: String,
                assessment: Double? = null,
                label: Label? = null,
                text: String? = null
        ): EditCommentFragment {
            // Checked before any bundle is built, so the caller gets IllegalArgumentException
            // instead of a fragment.
            if (type == CommentType.IMAGES && ooiId != null) {
                throw IllegalArgumentException("Images (image-comments) can not be edited")
            }
            return EditCommentFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_TYPE, type)
                    // The id is put only when present, so the containsKey check in onOoiLoaded is
                    // false for new comments.
                    ooiId?.let { putString(ARG_OOI_ID, it) }
                    putInt(ARG_MODULE_TITLE_ID, getTitleResId(type))
                    putString(ARG_RELATED_OOI_ID, relatedOoiId)
                    putString(ARG_RELATED_OOI_TITLE, relatedOoiTitle)
                    putSerializable(ARG_RELATED_OOI_TYPE, relatedOoiType)
                    // The assessment is kept only for reviews with a value. For example, a
                    // QUESTION passed 4.0 stores 0.0.
                    putDouble(ARG_ASSESSMENT, if (type == CommentType.REVIEW && assessment != null) assessment else .0)
                    putSerializable(KEY_RELATED_COMMENT_LABEL, label)
                    putString(KEY_RELATED_COMMENT_TEXT, text)

                    val initialArgs = Bundle()
                    initialArgs.putString(ARG_RELATED_OOI_ID, relatedOoiId)
                    initialArgs.putString(ARG_RELATED_OOI_TITLE, relatedOoiTitle)
                    initialArgs.putSerializable(ARG_RELATED_OOI_TYPE, relatedOoiType)
                    // IMAGES maps to no label, so its initial args carry no ARG_LABEL entry.
                    getLabelFor(type)?.let { initialArgs.putSerializable(ARG_LABEL, it) }
                    initialArgs.putDouble(ARG_ASSESSMENT, if (type == CommentType.REVIEW && assessment != null) assessment else .0)
                    putBundle(ARG_INITIAL_ARGS, initialArgs)
                }
            }
        }

        private fun getTitleResId(type: CommentType): Int {
            // This when has no else, so adding a CommentType constant fails compilation until a
            // title is given here.
            return when (type) {
                CommentType.REVIEW -> R.string.contribution_review
                CommentType.QUESTION -> R.string.contribution_question
                CommentType.ANSWER -> R.string.answerOn
                CommentType.IMAGES -> R.string.contribution_photo
            }
        }

        private fun getLabelFor(type: CommentType): Label? {
            // Also exhaustive: every type must map to a label or explicitly to null.
            return when (type) {
                CommentType.REVIEW -> Label.REVIEW
                CommentType.QUESTION -> Label.QUESTION
                CommentType.ANSWER -> Label.ANSWER
                CommentType.IMAGES -> null
            }
        }
    }
}
