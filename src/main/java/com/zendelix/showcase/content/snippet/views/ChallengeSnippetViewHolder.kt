/*
 * Binds the compact challenge row: title with an optional sponsored label, teaser text built from
 * participant count and time left, and one of three controls: progress button, completed button or
 * sign-up button. How the teaser is laid out depends on whether the layout has a second teaser
 * field. With one field the participant and time-left texts are merged into it; with two they are
 * split. The callback stored by setListener is read only when sign-up is clicked.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.snippet.SnippetCallback
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import kotlin.math.roundToInt

class ChallengeSnippetViewHolder(contentView: ConstraintLayout) : SnippetDelegate(contentView) {

    private var listener: SnippetCallback? = null

    private val titleText: TextView = contentView.findViewById(R.id.snippet_title)
    private val teaserText: TextView = contentView.findViewById(R.id.text_teaser_first)
    /**
     * Nullable because not every layout has them; a missing second teaser changes how the teaser
     * text is built, and a missing sign-up button skips every sign-up step.
     */
    private val teaserSecondText: TextView? = contentView.findViewById(R.id.text_teaser_second)
    private val progressButton: ProgressIndicatorButton =
        contentView.findViewById(R.id.progress_indicator_button)
    private val signupButton: StandardButton? = contentView.findViewById(R.id.signup_button)
    private val completedButton: StandardButton =
        contentView.findViewById(R.id.completed_button)

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    private fun bindChallenge(challengeSnippet: ChallengeSnippet) {
        val challengeFormatter = ChallengeFormatter(mContext)

        if (challengeSnippet.templateTitle != null) {
            titleText.text = challengeFormatter.fillGoalTemplate(
                challengeSnippet.templateTitle,
                challengeSnippet.goal
            )
        } else {
            titleText.text = challengeSnippet.title
        }

        // Show sponsored label
        val sponsored = challengeSnippet.sponsoredBy
        if (sponsored != null && sponsored.isNotEmpty()) {
            TextViewUtils.setLabelWithPadding(
                mContext,
                titleText,
                mContext.getString(R.string.sponsored),
                ContextCompat.getColor(mContext, R.color.oa_premium_gold),
                ContextCompat.getColor(mContext, R.color.oa_gray_27)
            )
        }

        // Participants text
        var participantsText: String? = null
        // A count of zero or below leaves participantsText null, so no participant line appears; a
        // count of 12 replaces {participantsCount} with "12".
        if (challengeSnippet.participantsCount > 0) {
            participantsText = mContext.getString(R.string.challenges_participants)
                .replace("{participantsCount}", challengeSnippet.participantsCount.toString())
        }

        // Duration left reporting
        val durationLeft = challengeFormatter.describeTimeLeft(challengeSnippet)

        if (teaserSecondText == null) {
            // No second teaser text field exists, so format the text combining durationleft with participants
            if (participantsText != null && durationLeft != null) {
                val formatted = mContext.getString(R.string.challenges_participantsanddurationleft)
                    .replace("{participants}", participantsText)
                    .replace("{durationLeft}", durationLeft)
                teaserText.text = formatted
            } else if (participantsText != null) {
                teaserText.text = participantsText
            } else {
                // Reached when there is no participant text; a null durationLeft leaves the teaser
                // empty.
                teaserText.text = durationLeft
            }
        } else {
            // Second teaser text field exists, use them for participants and durationLeft
            teaserText.text = participantsText
            teaserSecondText.text = durationLeft
        }

        // Progress button
        val percentCompleted =
            challengeSnippet.challengeParticipant?.progress?.percentageCompleted?.roundToInt()
        if (percentCompleted != null) {
            // A rounded value of 100 or more shows the completed button instead; e.g. 99.6 rounds
            // to 100 and counts as complete.
            if (percentCompleted >= 100) {
                completedButton.visibility = View.VISIBLE
                progressButton.visibility = View.GONE
            } else {
                progressButton.setPercentage(percentCompleted)
                progressButton.visibility = View.VISIBLE
                // A finished but incomplete challenge keeps its progress, drawn in the disabled
                // colors.
                if (challengeSnippet.isFinished) {
                    progressButton.setColors(
                        R.color.progress_button_disabled_color_one,
                        R.color.progress_button_disabled_color_two
                    )
                } else {
                    progressButton.setColors(
                        R.color.progress_button_color_one,
                        R.color.progress_button_color_two
                    )
                }
                completedButton.visibility = View.GONE
            }
            signupButton?.visibility = View.GONE
        } else if (challengeSnippet.challengeParticipant == null && !challengeSnippet.isFinished) {
            // No participant: suggest sign up
            signupButton?.visibility = View.VISIBLE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        } else {
            // Reached when a participant has no progress value, or when the challenge is finished
            // and no one has joined; all three controls are hidden.
            signupButton?.visibility = View.GONE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        }
        // The listener is set again on each binding, so a click reports the id of the snippet
        // bound last.
        signupButton?.setOnClickListener {
            // Trigger action callback on click
            listener?.onAction(challengeSnippet.id, SnippetListFragment.ChallengeAction.CHALLENGE_SIGNUP)
        }
    }

    override fun setListener(snippetCallback: SnippetCallback?) {
        this.listener = snippetCallback
    }
}
