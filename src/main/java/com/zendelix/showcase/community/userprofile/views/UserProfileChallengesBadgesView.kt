/*
 * Shows a wrapping, centred row of round badge images for the achievements on a user, rebuilt from
 * scratch on each update. Both entry points feed the same updateBadges routine: bind from the
 * profile screen and showContent from the my-page screen. bind keeps the five most recently
 * achieved badges, newest first, while showContent shows every badge, oldest first. A tap anywhere
 * on the view is forwarded to whichever of the two listeners has been set.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.community.userprofile.UserProfileAction
import com.zendelix.showcase.community.userprofile.UserProfileBinder
import com.zendelix.showcase.community.userprofile.UserProfileBinder2
import com.zendelix.showcase.community.userprofile.UserProfileListener
import java.util.Comparator

/**
 * Displays the challenge badges a user has earned in the profile view.
 */
class UserProfileChallengesBadgesView : FlexboxLayout, MyPageView, UserProfileBinder, UserProfileBinder2 {

    /**
     * Set through setProfileListener; while it is null, taps only reach the my-page listener.
     */
    private var profileListener: UserProfileListener? = null
    private var mypageListener: MyPageActionListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        flexWrap = FlexWrap.WRAP // allows for several rows of badges, if necessary
        flexDirection = FlexDirection.ROW
        justifyContent = JustifyContent.CENTER
        alignItems = AlignItems.BASELINE
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        updateBadges(glideRequests, user, true)
    }

    override fun setProfileListener(listener: UserProfileListener?) {
        profileListener = listener
    }

    override fun showContent(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        updateBadges(glideRequests, user, false)
    }

    override fun setActionListener(listener: MyPageActionListener?) {
        mypageListener = listener
    }

    /**
     * When limitNumberOfBadges is true, only the five newest badges are kept. The click listener
     * at the end is installed even when the view ends up hidden.
     */
    private fun updateBadges(glideRequests: GlideRequests, user: User?, limitNumberOfBadges: Boolean) {
        val achievements = user?.achievements

        // The view is hidden when there is no user, no achievements, or the challenges__enabled
        // boolean resource is false. In that case badge views from an earlier call are left in
        // place but not shown.
        if (user == null || achievements.isNullOrEmpty() ||
            !resources.getBoolean(R.bool.challenges__enabled)
        ) {
            this.visibility = GONE
        } else {
            // Clears badges from any earlier call, so repeated binds do not stack duplicate
            // images.
            removeAllViews()
            this.visibility = VISIBLE
            // Sorts ascending by achievedAt, so the oldest badge comes first.
            var sortedAchievements = user.achievements!!.asSequence().sortedWith(AchievedAtComparator())

            if (limitNumberOfBadges) {
                // Reversing the ascending order gives newest first before cutting. With seven
                // badges A1 (oldest) to A7, the result is A7, A6, A5, A4, A3.
                sortedAchievements = sortedAchievements.toList().asReversed().asSequence().take(5)
            }

            for (achievement in sortedAchievements) {
                // Only the first image of each achievement is used.
                val image = achievement.achievement.images[0]

                // An achievement whose first image or its id is null gets no view at all, so fewer
                // than five badges may show.
                image?.id?.let {
                    val imageView = ImageView(context)

                    // Each badge is 36 dp square with 12 dp to its right. The flexbox wraps onto
                    // further rows when they no longer fit.
                    val size = DisplayUtils.dpToPxInt(imageView.context, 36F)
                    imageView.layoutParams = FlexboxLayout.LayoutParams(
                        size,
                        size
                    ).apply {
                        rightMargin = DisplayUtils.dpToPxInt(imageView.context, 12F)
                    }
                    addView(imageView)

                    // A circle-cropped, low-priority load; the default badge drawable shows while
                    // loading and on failure.
                    glideRequests.load(OAImage.builder(image.id).build())
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.ic_badge_default)
                        .error(R.drawable.ic_badge_default)
                        .circleCrop()
                        .into(imageView)
                }
            }
        }

        setOnClickListener {
            mypageListener?.onAction(MyPageAction.OPEN_COMPLETED_CHALLENGES)
            profileListener?.onAction(UserProfileAction.OPEN_COMPLETED_CHALLENGES)
        }
    }

    /**
     * Orders [Achievement]s by the time they were achieved.
     */
    private class AchievedAtComparator<T> : Comparator<T> {
        /**
         * Casts both elements to Achievement. compareValues places a null achievedAt before any
         * set value.
         */
        override fun compare(achievement: T, other: T) =
            compareValues((achievement as Achievement).achievedAt, (other as Achievement).achievedAt)
    }
}
