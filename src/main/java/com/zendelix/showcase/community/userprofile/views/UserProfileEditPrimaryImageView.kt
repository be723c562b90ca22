/*
 * Extends the primary image view for editing by adding two camera floating action buttons once the
 * superclass has inflated its images. One sits bottom-centred over the round profile image and one
 * in the top-end corner over the background image. Both stay invisible until bind runs. A single
 * click listener passed to setListeners serves both, and the integer tags 871 and 872 tell them
 * apart. Profile listeners are ignored, so image taps only reach a my-page listener.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.UserProfileBinder
import com.zendelix.showcase.community.userprofile.UserProfileListener
import kotlin.math.roundToInt

/**
 * [UserProfilePrimaryImageView] with additional camera buttons on the primary and the profile image.
 */
class UserProfileEditPrimaryImageView(
    context: Context,
    attrs: AttributeSet
) :
    UserProfilePrimaryImageView(context, attrs), UserProfileBinder {

    /**
     * Created in initViews during construction, so they exist before setListeners or bind can be
     * called.
     */
    private lateinit var primaryFab: FloatingActionButton
    private lateinit var profileFab: FloatingActionButton

    /**
     * Tags that setListeners stores on the buttons, so a shared listener can tell which button
     * sent the click.
     */
    companion object {
        const val TAG_PRIMARY_VIEW = 871
        const val TAG_PROFILE_VIEW = 872
    }

    /**
     * Runs after the superclass init, so imageProfile is already inflated when initViews reads its
     * layout params.
     */
    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        val fabMargin = context.resources.getDimensionPixelSize(R.dimen.fab_margin)

        profileFab = FloatingActionButton(context).apply {
            setImageResource(R.drawable.ic_camera)
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
        }

        val fabLp = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply {
            // The bottom margin is half the height in the profile image's layout params, read
            // before any layout pass. For example, a 200 px height gives a 100 px margin.
            setMargins(
                fabMargin,
                fabMargin,
                fabMargin,
                ((imageProfile.layoutParams as FrameLayout.LayoutParams).height / 2f).roundToInt()
            )
        }
        addView(profileFab, fabLp)

        // INVISIBLE rather than GONE keeps the button measured, so the layout callback below gets
        // a real height.
        profileFab.visibility = INVISIBLE
        profileFab.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the shift is applied only once, on the first layout.
                profileFab.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Pushes the button down by half its own height, for example 28 px for a 56 px
                // button.
                profileFab.translationY = profileFab.height / 2f
            }
        })

        primaryFab = FloatingActionButton(context).apply {
            setPadding(fabMargin, fabMargin, fabMargin, fabMargin)
            setImageResource(R.drawable.ic_camera)
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
        }

        // FrameLayout params with a gravity that places this button in the top-end corner with
        // equal margins.
        val primaryFabLp = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        ).apply {
            setMargins(fabMargin, fabMargin, fabMargin, fabMargin)
        }
        addView(primaryFab, primaryFabLp)

        primaryFab.visibility = INVISIBLE
    }

    /**
     * Both buttons share the listener; the tag set on each one identifies which was tapped.
     */
    fun setListeners(listener: OnClickListener) {
        primaryFab.setOnClickListener(listener)
        primaryFab.setTag(TAG_PRIMARY_VIEW)

        profileFab.setOnClickListener(listener)
        profileFab.setTag(TAG_PROFILE_VIEW)
    }

    /**
     * super<UserProfilePrimaryImageView> selects the superclass implementation. After it loads the
     * images, both buttons become visible.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        super<UserProfilePrimaryImageView>.bind(oa, glideRequests, formatter, user)

        profileFab.visibility = VISIBLE
        primaryFab.visibility = VISIBLE
    }

    /**
     * Because this override does nothing, the superclass profileListener stays null and onClick
     * only forwards to a my-page listener.
     */
    override fun setProfileListener(listener: UserProfileListener) {
        // Intentionally left empty
    }
}
