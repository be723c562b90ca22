/*
 * Shows a pickable list of logon organizations, with the current selection pinned as row 0 and the
 * filtered groups from row 1 onward. onBindViewHolder maps positions onto that layout, loads each
 * logo through Glide and shows a checkmark on rows whose id matches the selection. A click stores
 * the new selection, rebinds every row and then tells the listener. filter swaps the displayed
 * list without touching the pinned row, and createSectionAdapter supplies header labels for the
 * two sections.
 */
package com.zendelix.showcase.community.mypage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.showcase.framework.decoration.HeaderDecoration

import java.util.Locale

class UserGroupSelectionAdapter(
    private val glideRequests: GlideRequests,
    private var selectedUserGroup: LogonOrganization,
    private val userGroups: List<LogonOrganization>) :
    RecyclerView.Adapter<UserGroupSelectionAdapter.UserGroupViewHolder>() {

    private var listener: OnUserGroupSelectedListener? = null
    /**
     * Copy of userGroups that filter replaces, while userGroups stays the full source list for
     * every search.
     */
    private var displayedUserGroups: List<LogonOrganization> = userGroups.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_usergroup_selection, parent, false)
        return UserGroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserGroupViewHolder, position: Int) {
        // The selected user group is always shown at the top, followed by the displayed user groups.
        val item = when (position) {
            // Row 0 always shows the selection, so the selected group can also appear again
            // further down among the results.
            0 -> selectedUserGroup
            else -> displayedUserGroups[position - 1]
        }

        holder.titleView.text = item.title
        // Clearing first cancels any load still running for a recycled view, so an earlier row's
        // logo cannot land here after the placeholder is set.
        glideRequests.clear(holder.logoView)
        holder.logoView.setImageResource(R.drawable.ic_image_snippet_fg_48dp)

        val logoId = item.logoId
        // Groups without a logo id keep the placeholder.
        if (logoId != null) {
            glideRequests.load(OAImage.builder(logoId)
                    .alpha(true)
                    .maintainAspectWidth(45)
                    .build())
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.logoView)
        }

        // Make sure the checkmark is visible only for the selected user group
        holder.checkmarkView.visibility = if (selectedUserGroup.id == item.id) View.VISIBLE else View.INVISIBLE
        // The listener captures this row's item, so a click always selects the group bound at that
        // moment.
        holder.itemView.setOnClickListener {
            updateSelection(item)
        }
    }

    private fun updateSelection(userGroup: LogonOrganization) {
        selectedUserGroup = userGroup
        // A full refresh is needed because both row 0 and the checkmark on every row depend on
        // selectedUserGroup.
        notifyDataSetChanged()
        listener?.onUserGroupSelected(userGroup)
    }

    override fun getItemCount(): Int {
        // One extra slot for the pinned row, so an empty search result still gives a count of 1.
        return displayedUserGroups.size + 1
    }

    /**
     * Creates a decoration showing the 'SELECTED' and search results headers
     *
     * @param context Context to access resources
     *
     * @return HeaderDecoration
     */
    fun createSectionAdapter(context: Context): HeaderDecoration {
        // Keys 0 and 1 line up with the pinned row and the first result row.
        val sectionCallback = mapOf(
            0 to context.getString(R.string.selected).uppercase(Locale.getDefault()),
            1 to context.getString(R.string.searchResults).uppercase(Locale.getDefault()))

        return HeaderDecoration(context, sectionCallback)
    }

    fun filter(searchQuery: String?) {
        // A null query restores the full list; an empty string matches every titled group because
        // contains("") is true, and groups with a null title never match a non-null query.
        displayedUserGroups = searchQuery?.let {
            userGroups.filter { userGroup ->
                userGroup.title?.contains(it, ignoreCase = true) == true
            }
        } ?: userGroups.toList()

        notifyDataSetChanged()
    }

    fun setListener(listener: OnUserGroupSelectedListener?) {
        this.listener = listener
    }

    class UserGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.text_source)
        val logoView: ImageView = itemView.findViewById(R.id.image_source)
        val checkmarkView: ImageView = itemView.findViewById(R.id.image_checkmark)
    }

    interface OnUserGroupSelectedListener {
        fun onUserGroupSelected(userGroup: LogonOrganization)
    }
}
