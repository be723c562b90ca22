/*
 * Fills the detail layout for a challenge: badge image, title, optional sponsored label, teaser,
 * goal, period, and either progress stats or a sign-up button. bindOoiSnippet runs for any snippet
 * and puts the category title in the description only for types other than CHALLENGE. handle
 * passes challenge snippets to bindChallenge, which sets every view again, so a recycled holder
 * keeps nothing from its earlier binding except the sponsored label, which is only ever added. The
 * callback given to setListener is read when sign-up is clicked, not while binding.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.snippet.SnippetCallback
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.StandardButton
import kotlin.math.roundToInt

class ChallengeDetailViewHolder(contentView: ConstraintLayout) : SnippetDelegate(contentView) {

    /**
     * Stays null until setListener is called; while it is null, sign-up clicks do nothing.
     */
    private var listener: SnippetCallback? = null

    private val logoImage: ImageView = contentView.findViewById(R.id.logo_image)

    private val descriptionText: TextView = contentView.findViewById(R.id.description)

    private val goalText: TextView = contentView.findViewById(R.id.goal_value)
    private val periodText: TextView = contentView.findViewById(R.id.period_value)

    private val percentageView: PercentageView = contentView.findViewById(R.id.progress_percentage_view)

    private val statsLayout: LinearLayout = contentView.findViewById(R.id.stats_view)
    private val statsAchievedText: TextView = contentView.findViewById(R.id.stats_achieved)
    private val statsPercentageText: TextView = contentView.findViewById(R.id.stats_percentage)

    /**
     * The only nullable view: layouts without this button skip every sign-up step.
     */
    private val signupButton: StandardButton? = contentView.findViewById(R.id.signup_button)

    override fun bindOoiSnippet(ooiSnippet: OoiSnippet) {
        super.bindOoiSnippet(ooiSnippet)

        val snippetType = ooiSnippet.type
        if (snippetType != OoiType.CHALLENGE) {
            // A snippet without a category gets an empty description, which also clears text left
            // from an earlier binding.
            descriptionText.text = ooiSnippet.category?.title ?: ""
        }
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    private fun bindChallenge(challengeSnippet: ChallengeSnippet) {
        val challengeFormatter = ChallengeFormatter(mContext)

        // Only the first profile badge and its first image are used; a missing or empty list at
        // either level falls to the default badge branch.
        val badge = challengeSnippet.profileBadges?.firstOrNull()

        val imageId = badge?.images?.firstOrNull()?.id
        if (imageId != null) {
            // The default badge is shown while loading and again if the load fails.
            OAGlide.with(mContext)
                .load(OAImage.builder(imageId).build())
                .placeholder(R.drawable.ic_badge_default)
                .error(R.drawable.ic_badge_default)
                .circleCrop()
                .priority(Priority.LOW)
                .into(logoImage)
        } else {
            // Without a badge image the default badge is set as the background, and any image
            // loaded by Glide for an earlier binding is cleared.
            OAGlide.with(mContext).clear(logoImage)
            logoImage.setBackgroundResource(R.drawable.ic_badge_default)
        }

        if (challengeSnippet.templateTitle != null) {
            // A template title is filled in with the challenge goal; otherwise the plain title is
            // used.
            mTitle.text = challengeFormatter.fillGoalTemplate(
                challengeSnippet.templateTitle,
                challengeSnippet.goal
            )
        } else {
            mTitle.text = challengeSnippet.title
        }

        // Show sponsored label
        val sponsored = challengeSnippet.sponsoredBy
        if (sponsored != null && sponsored.isNotEmpty()) {
            // Adds the sponsored label to the title view, using the two given colors, only when
            // sponsoredBy is non-null and non-empty.
            TextViewUtils.setLabelWithPadding(
                mContext,
                mTitle,
                mContext.getString(R.string.sponsored),
                ContextCompat.getColor(mContext, R.color.oa_premium_gold),
                ContextCompat.getColor(mContext, R.color.oa_gray_27)
            )
        }

        // A missing teaser becomes an empty string, so the previous teaser never shows through.
        descriptionText.text = challengeSnippet.teaserText ?: ""

        goalText.text = challengeFormatter.formatGoal(challengeSnippet.goal)

        periodText.text = challengeSnippet.durationString

        // Progress button
        val percentCompleted = challengeSnippet.challengeParticipant?.progress?.percentageCompleted?.roundToInt()
        // Three states follow: progress known shows stats and the percentage view; no participant
        // on an unfinished challenge shows sign-up; anything else hides all three. E.g. a
        // percentageCompleted of 42.6 rounds to 43.
        if (percentCompleted != null) {
            statsLayout.visibility = View.VISIBLE

            // Participant and progress are non-null here, since percentCompleted was derived
            // through them.
            val progress = challengeSnippet.challengeParticipant.progress
            val achievedText = challengeFormatter.formatProgress(progress)
            val goalText = challengeFormatter.formatGoal(challengeSnippet.goal)
            // Shown as achieved and goal joined by a slash.
            statsAchievedText.text = "$achievedText/$goalText"
            statsPercentageText.text = challengeFormatter.formatPercentage(progress)

            percentageView.setPercentage(percentCompleted)
            percentageView.visibility = View.VISIBLE
            // A finished challenge still shows its progress, but in the disabled colors.
            if (challengeSnippet.isFinished) {
                percentageView.setColorOne(R.color.progress_button_disabled_color_one)
                percentageView.setColorTwo(R.color.progress_button_disabled_color_two)
            } else {
                percentageView.setColorOne(R.color.progress_button_color_one)
                percentageView.setColorTwo(R.color.progress_button_color_two)
            }
            signupButton?.visibility = View.GONE
        } else if (challengeSnippet.challengeParticipant == null && !challengeSnippet.isFinished) {
            signupButton?.visibility = View.VISIBLE
            percentageView.visibility = View.GONE
            statsLayout.visibility = View.GONE
        } else {
            signupButton?.visibility = View.GONE
            percentageView.visibility = View.GONE
            statsLayout.visibility = View.GONE
        }
        // The listener is set again on every binding, so a click always reports the id of the
        // snippet bound last.
        signupButton?.setOnClickListener {
            // Trigger action callback on click
            listener?.onAction(challengeSnippet.id, SnippetListFragment.ChallengeAction.CHALLENGE_SIGNUP)
        }
    }

    override fun setListener(snippetCallback: SnippetCallback?) {
        this.listener = snippetCallback
    }
}
