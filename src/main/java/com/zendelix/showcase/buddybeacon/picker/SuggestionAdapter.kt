/*
 * Drives a RecyclerView of user suggestions. Each row shows the full name, a circle-cropped avatar
 * and a checkbox, and every check change updates an in-memory list of selected ids. Rows and a
 * position-to-header map arrive together through setSuggestions, and createHeaderDecoration hands
 * that same map to a HeaderDecoration so section headers follow the data. Ids listed in the filter
 * cannot be ticked: toggling one reverts the box and shows an alert. The selection outlives list
 * replacement and is read out as a copy.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.decoration.HeaderDecoration
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

internal class SuggestionAdapter(val fragment: BaseFragment) : RecyclerView.Adapter<SuggestionAdapter.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val imageView: ImageView = itemView.findViewById(R.id.profile_image)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
    }

    /**
     * Null until the first setSuggestions, so getItemCount reports 0. It holds a mutable copy so
     * clearSuggestions can clear it in place.
     */
    private var suggestions: List<UserSuggestion>? = null
    private var filter: List<String>? = null
    /**
     * Refilled in place by setSuggestions and emptied by clearSuggestions, never reassigned, so
     * the object createHeaderDecoration hands out is the one being updated.
     */
    private val headers: MutableMap<Int, String> = HashMap()
    /**
     * Not reset by setSuggestions or clearSuggestions, so ticks made under one search are kept
     * when results change.
     */
    private val selectedIds = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_user_picker_suggestion, parent, false)
            .let(::ViewHolder)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userSuggestion = suggestions?.get(position)
        userSuggestion?.let {
            holder.nameView.text = "${userSuggestion.firstName} ${userSuggestion.lastName}"
            // The default image goes in first so a recycled row never shows the previous user's
            // avatar while loading.
            holder.imageView.setImageResource(R.drawable.user_profile_image_default)
            val avatarSize = holder.imageView.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            // The full image loads with a thumbnail request whose width is scaled to the avatar
            // dimension. Both run at low priority, and the default avatar covers both the wait and
            // any failure.
            val requests = OAGlide.with(fragment)
            requests
                .load(OAImage.builder(userSuggestion.primaryImage).build())
                .thumbnail(requests
                    .load(OAImage.builder(userSuggestion.primaryImage).maintainAspectWidth(avatarSize).build())
                    .priority(Priority.LOW)
                    .circleCrop()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.imageView)
            // The old listener is detached before restoring the state, so binding a recycled row
            // cannot add or remove ids for the user it showed before.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = userSuggestion.id in selectedIds
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (filter?.contains(userSuggestion.id) == true) {
                    // Reverting the tick keeps a filtered user out of selectedIds.
                    holder.checkBox.isChecked = false
                    AlertDialogFragment.Companion.newBuilder()
                        .setMessage(holder.checkBox.context.resources.getString(R.string.buddybeacon_remove_follower_description))
                        .setPositiveButton(holder.checkBox.context.resources.getString(R.string.ok))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .build()
                        .show(fragment.childFragmentManager, null)
                } else {
                    if (isChecked) selectedIds += userSuggestion.id
                    else selectedIds -= userSuggestion.id
                }
            }
            // A tap anywhere on the row flips the checkbox, which goes through the same listener,
            // so the filter rule applies there too.
            holder.itemView.setOnClickListener(CheckBoxToggleListener(holder))
        }
    }

    override fun getItemCount(): Int = suggestions?.size ?: 0

    fun createHeaderDecoration(context: Context): HeaderDecoration =
        HeaderDecoration(context, headers)

    /**
     * Nothing is rebound; the new filter is consulted on the next toggle.
     */
    fun setFilter(newFilter: List<String>?) {
        filter = newFilter
    }

    fun setSuggestions(suggestionList: List<UserSuggestion>, preparedHeaders: Map<Int, String>) {
        this@SuggestionAdapter.headers.clear()
        this@SuggestionAdapter.headers.putAll(preparedHeaders)
        this@SuggestionAdapter.suggestions = suggestionList.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * The cast holds because setSuggestions stored a toMutableList copy. Selected ids are left
     * untouched.
     */
    fun clearSuggestions() {
        suggestions?.let {
            (it as MutableList).clear()
        }
        headers.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns a snapshot, so later toggles do not change the list the caller got.
     */
    fun copySelectedIds(): List<String> = selectedIds.toList()

    private class CheckBoxToggleListener(
        private val holder: ViewHolder
    ): View.OnClickListener {
        override fun onClick(v: View?) {
            holder.checkBox.isChecked = !holder.checkBox.isChecked
        }
    }

}
