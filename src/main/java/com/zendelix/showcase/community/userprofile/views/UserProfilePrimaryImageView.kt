/*
 * Shows a user's background image with a round profile image over it, loaded through Glide and
 * named for shared-element transitions. bind looks up both images on the user and reloads each one
 * only when its id has changed. It also attaches the click handler that forwards taps to the
 * profile and my-page listeners. showContent simply delegates to bind, and loadImages lets a
 * caller load the profile image with a shared-element reference id before binding.
 * loadSharedElements returns the views and names those transitions use.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.community.userprofile.UserProfileAction
import com.zendelix.showcase.community.userprofile.UserProfileBinder
import com.zendelix.showcase.community.userprofile.UserProfileListener
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.verbose.VerboseContentUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.membership.findBackgroundImage
import com.zendelix.showcase.framework.membership.findProfileImage

/**
 * Displays the primary image for a user.
 */
open class UserProfilePrimaryImageView(
    context: Context,
    attrs: AttributeSet
) :
    FrameLayout(context, attrs), View.OnClickListener, MyPageView, UserProfileBinder,
    TransitionUtils.SharedElementProvider {

    private lateinit var primaryImageView: PrimaryImageView

    /**
     * Protected so the editing subclass can place its camera button relative to it; only this
     * class assigns it.
     */
    protected lateinit var imageProfile: ImageView
        private set

    private var profileListener: UserProfileListener? = null
    private var mypageListener: MyPageActionListener? = null
    /**
     * Id of the profile image last loaded. initViews sets it to null, and a null value always
     * forces a reload.
     */
    private var profileImageId: String? = "none"
    /**
     * Starts at "none", so the first bind still loads when the user has no background image,
     * because null differs from "none".
     */
    private var primaryImageId: String? = "none"

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        // Inflates into this FrameLayout, so both child views are looked up on this.
        View.inflate(context, R.layout.user_profile_primary_image_view, this)

        primaryImageView = findViewById(R.id.primary_image)
        primaryImageView.setErrorImageResId(R.drawable.user_profile_background_default)
        primaryImageView.setImageCountVisible(false)
        primaryImageView.setShowCopyright(false)
        imageProfile = findViewById(R.id.image_profile)
        profileImageId = null
    }

    /**
     * Loads only the profile image. A later bind skips an unchanged id, so the transition name
     * built here with sharedRefId survives a bind for the same user.
     */
    fun loadImages(glideRequests: GlideRequests, profileImageId: String?, sharedRefId: String?) {
        loadProfileImage(glideRequests, profileImageId, sharedRefId)
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        val primaryImage = findBackgroundImage(user)
        val imageId = primaryImage?.id
        // Skips the reload when the background id is unchanged. The cached id is updated only
        // after a load.
        if (imageId != primaryImageId) {
            primaryImageView.setImages(
                glideRequests,
                TransitionUtils.buildImageKey(null, imageId),
                null,
                null,
                imageId,
                user?.let { VerboseContentUtils.getImages(it) }
            )
            primaryImageId = imageId
        }

        val profileImage = findProfileImage(user)
        // No shared-element ref id is passed, so the transition key is built from the profile id alone.
        loadProfileImage(glideRequests, profileImage?.id, null)

        // Listeners are only ever added, never cleared, so once any bind attaches them they stay
        // for later binds.
        if (UserProfileAction.OPEN_GALLERY.isAvailable(context, user)) {
            primaryImageView.setOnClickListener(this)
            imageProfile.setOnClickListener(this)
        }

        // Takes effect only if setActionListener was called before bind.
        if (mypageListener != null && user != null) {
            primaryImageView.setOnClickListener(this)
            imageProfile.setOnClickListener(this)
        }
    }

    /**
     * syncStatus is ignored; the my-page path behaves exactly like bind.
     */
    override fun showContent(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        bind(oa, glideRequests, formatter, user)
    }

    private fun loadProfileImage(glideRequests: GlideRequests, profileImageId: String?, sharedRefId: String?) {
        // A null cached id always reloads. Cached "abc" with new "abc" skips; cached null with new
        // null reloads.
        if (this.profileImageId == null || this.profileImageId != profileImageId) {
            this.profileImageId = profileImageId
            // Falls back to "user_default", so a user without a profile image still gets a
            // transition name. The name changes only when the image is reloaded.
            ViewCompat.setTransitionName(
                imageProfile,
                TransitionUtils.buildImageKey(profileImageId ?: "user_default", sharedRefId)
            )

            // The thumbnail is requested at the preview width with its aspect kept.
            // override(SIZE_ORIGINAL) stops Glide from resizing it to the view, and it shows until
            // the full image arrives.
            val previewSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

            glideRequests.load(OAImage.builder(profileImageId).build())
                .thumbnail(
                    glideRequests.load(
                        OAImage.builder(profileImageId)
                            .maintainAspectWidth(previewSize)
                            .build()
                    )
                        .priority(Priority.LOW)
                        .circleCrop()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                )
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(imageProfile)
        }
    }

    override fun setProfileListener(listener: UserProfileListener) {
        profileListener = listener
    }

    override fun setActionListener(listener: MyPageActionListener?) {
        mypageListener = listener
    }

    /**
     * A tap on either image sends both actions, each only to a listener that has been set.
     */
    override fun onClick(v: View) {
        profileListener?.onAction(UserProfileAction.OPEN_GALLERY)
        mypageListener?.onAction(MyPageAction.OPEN_PROFILE)
    }

    /**
     * The profile image comes first, and only when it has a transition name. The extras are passed
     * to the background image view unchanged.
     */
    override fun loadSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()

        ViewCompat.getTransitionName(imageProfile)?.let {
            sharedElements += Pair(imageProfile, it)
        }
        sharedElements.addAll(primaryImageView.loadSharedElements(*(extras)))

        return sharedElements
    }
}
