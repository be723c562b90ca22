/*
 * Shows one leaderboard row for a challenge participant: position, round profile image, name and
 * formatted progress, with an optional three-dots divider that opens the leaderboard. The setter
 * methods only store flags and listeners. bindParticipant reads showLeaderboardLink when it runs,
 * so setLeaderboardLinkVisible must come before binding. The two listeners are read at click time,
 * so they can be changed after binding. loadSharedElements exposes the profile image for
 * shared-element transitions only when a bind has given it a transition name.
 */
package com.zendelix.showcase.content.challenge.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.target.Target
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.animation.TransitionUtils

class ChallengeParticipantView @JvmOverloads  constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), TransitionUtils.SharedElementProvider {

    private val positionView: TextView
    private val profileImageView: ImageView
    private val nameView: TextView
    private val progressView: TextView
    private val spacerView: Space
    private val dividerView: LinearLayout

    init {
        // Because this view is passed as the root, inflate attaches the layout to it and returns
        // this same view, so the layout params set below apply to the row itself.
        val view = inflate(getContext(), R.layout.list_item_challenges_participant, this)
        positionView = findViewById(R.id.participant_position)
        profileImageView = findViewById(R.id.participant_profile_image)
        nameView = findViewById(R.id.participant_name)
        progressView = findViewById(R.id.participant_progress)
        dividerView = findViewById(R.id.three_dots_divider)
        // The spacer id comes from a different module's R class than the other views.
        spacerView = findViewById(com.zendelix.skyline.R.id.spacer)
        isClickable = true
        view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Read only inside bindParticipant, so changing it takes effect at the next bind.
     */
    private var showLeaderboardLink = false
    private var leaderboardListener: ActionListener? = null
    private var clickListener: OnClickListener? = null

    fun bindParticipant(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: ChallengeParticipant) {
        if (showLeaderboardLink) {
            dividerView.visibility = View.VISIBLE
            spacerView.visibility = View.VISIBLE
            dividerView.setOnClickListener {
                leaderboardListener?.onAction(VerboseAction.OPEN_CHALLENGES_LEADERBOARD)
            }
        } else {
            dividerView.visibility = View.GONE
            spacerView.visibility = View.GONE
        }

        positionView.text = "${detailed.leaderboardPosition}"

        // The name, the pending image request, the transition name and the image are reset first,
        // so a view bound again without an author does not keep the previous participant's data.
        nameView.text = ""
        glideRequests.clear(profileImageView)
        ViewCompat.setTransitionName(profileImageView, null)
        profileImageView.setImageResource(R.drawable.user_profile_image_default)

        detailed.meta?.author?.let {
            val profileImageSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            // When the author has no profile image id, the key falls back to "user_default" and is
            // combined with the participant id, so the transition name stays unique per
            // participant.
            val profileImageId = detailed.meta?.author?.profileImageId ?: "user_default"

            ViewCompat.setTransitionName(profileImageView, TransitionUtils.buildImageKey(profileImageId, detailed.id))

            glideRequests.load(OAImage.builder(it.profileImageId).maintainAspectWidth(profileImageSize).build())
                .priority(Priority.LOW)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .transition(withCrossFade())
                .circleCrop()
                .into(profileImageView)

            nameView.text = it.name
        }

        // A new ChallengeFormatter is created on each bind; the formatter argument is not passed
        // to it.
        val challengeFormatter = ChallengeFormatter(context)

        progressView.text = challengeFormatter.formatProgress(detailed.progress)
        // The click handler forwards to whatever clickListener is set when the click happens, so
        // it is null-safe when no listener is set.
        setOnClickListener {
            clickListener?.onClick(it)
        }
    }

    fun setLeaderboardLinkVisible(visible: Boolean) {
        showLeaderboardLink = visible
    }

    fun setParticipantClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    fun setActionListener(listener: ActionListener?) {
        leaderboardListener = listener
    }

    /**
     * The extras are ignored; the list is empty until a bind has given the image a transition
     * name.
     */
    override fun loadSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val result = mutableListOf<Pair<View, String>>()
        ViewCompat.getTransitionName(profileImageView)?.let {
            result.add(Pair(profileImageView, it))
        }
        return result
    }
}
