/*
 * Lists buddies in a RecyclerView, with a fixed add entry at position 0 followed by one row per
 * buddy, so every buddy row sits one position after its index in the list. Both row kinds use the
 * same layout, and binding decides which parts are shown for each kind. Taps go to an optional
 * Listener: the add row reports onAddClicked, and a buddy row's remove button reports
 * onBuddyClicked with that buddy's id. Buddy photos load through OAGlide as circle-cropped images,
 * with a smaller preview requested as the thumbnail and a default profile drawable used as
 * placeholder and on error.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.showcase.framework.BaseFragment

class BuddyFollowerAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<BuddyFollowerAdapter.FollowerViewHolder>() {

    /**
     * Stays null until setBuddies is called, and the add row is still shown while it is null.
     */
    private var buddies: List<Buddy>? = null

    /**
     * While this is null, taps on the rows do nothing.
     */
    var listener: Listener? = null

    /**
     * These custom numbers are what getItemViewType returns, and onBindViewHolder switches on
     * them.
     */
    enum class ViewType(private val rawValue: Int) {
        ADD_NEW(101),
        EXISTING(102),
        ;

        val viewType: Int
            get() = rawValue
    }

    /**
     * Both view types inflate the same layout, so the viewType argument is not needed here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowerViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_buddybeacon_follower, parent, false)
        return FollowerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: FollowerViewHolder, position: Int) {
        // RecyclerView reuses holders only within the same view type, so each branch sets only the
        // views its own kind needs.
        when (holder.itemViewType) {
            ViewType.ADD_NEW.viewType -> {
                holder.followerFirstName.text = holder.followerFirstName.context.getString(R.string.buddybeacon_people_add)
                // Resolves the theme's selectable background attribute to a drawable resource id,
                // so the add icon gets the platform press feedback.
                val attributeResolver = TypedValue()
                holder.followerFirstName.context.theme
                    .resolveAttribute(android.R.attr.selectableItemBackground, attributeResolver, true)

                holder.lastNameView.visibility = View.GONE
                holder.followerImage.background = holder.followerImage.context
                    .getDrawable(attributeResolver.resourceId)
                holder.followerImage.setImageResource(R.drawable.ic_add_people)

                holder.removeButtonView.visibility = View.GONE

                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        listener?.onAddClicked()
                    }
                })
            }
            ViewType.EXISTING.viewType -> {
                // Position 0 is the add row, so the buddy index is one less: position 3 shows
                // buddies[2].
                val buddy = buddies?.get(position - 1)

                holder.followerFirstName.text = buddy?.firstName
                holder.lastNameView.text = buddy?.lastName
                holder.removeButtonView.visibility = View.VISIBLE

                val imageId = buddy?.primaryImage?.id
                val context = holder.followerImage.context
                val previewSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
                val glideRequests = OAGlide.with(fragment)
                // The full image loads at low priority, and a preview scaled to the preview width
                // is requested as its thumbnail, so a small circle-cropped picture can show first.
                glideRequests
                    .load(OAImage.builder(imageId).build())
                    .thumbnail(
                        glideRequests
                            .load(OAImage.builder(imageId).maintainAspectWidth(previewSize).build())
                            .priority(Priority.LOW)
                            .circleCrop()
                            .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                    )
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .circleCrop()
                    .into(holder.followerImage)

                // The remove button, not the whole row, reports the tap, and it passes the buddy's
                // id, which can be null.
                holder.removeButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        listener?.onBuddyClicked(buddy?.id)
                    }
                })
            }
        }
    }

    fun setBuddies(buddies: List<Buddy>?) {
        this.buddies = buddies
        // Rebinds every row, the add row included, since no finer change information is kept.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // For example, three buddies give four items, and a null list gives one item, the add row.
        return buddies?.let { it.size + 1 } ?: 1
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the add row; every other position is a buddy row.
        return when (position == 0) {
            true -> ViewType.ADD_NEW.viewType
            false -> ViewType.EXISTING.viewType
        }
    }

    interface Listener {
        fun onAddClicked()
        fun onBuddyClicked(buddyId: String?)
    }

    class FollowerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val followerImage: ImageView = itemView.findViewById(R.id.follower_image)
        val removeButtonView: FrameLayout = itemView.findViewById(R.id.remove_btn_view)
        val removeButton: ImageButton = itemView.findViewById(R.id.remove_btn)
        val followerFirstName: TextView = itemView.findViewById(R.id.follower_first_name)
        val lastNameView: TextView = itemView.findViewById(R.id.follower_last_name)
    }

}
