/*
 * Builds an audio-guide list on ContentListFragment over OoiDetailed items. Its view model comes
 * from ViewModelProvider, and its adapter makes one padded TextView row per item. Clicks go to the
 * listener set through setListener; while that is null, taps do nothing. AudioGuideFragmentBuilder
 * assembles the arguments the base class reads: a ListDataSource of ids under "ooi_data_source"
 * and the empty view texts under "empty_view_configuration".
 */
package com.zendelix.showcase.content.audioguide

import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.ContentListFragment
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.SelectableListAdapter
import com.zendelix.showcase.content.snippet.datasource.ListDataSource
import com.zendelix.showcase.viewmodel.BaseDataViewModel
import com.zendelix.showcase.viewmodel.OoiDetailViewModel

/**
 * The audio guide items near the user, one row (the title) per object; a tap hands the object to
 * the [AudioGuideListener], which plays or queues its audio guides.
 */
class AudioGuideListFragment : ContentListFragment<OoiDetailed>() {

    interface AudioGuideListener {
        fun onAudioGuideClick(fragment: AudioGuideListFragment, item: OoiDetailed)
    }

    /**
     * Read at click time, so a listener set after rows are bound still receives their taps.
     */
    private var listener: AudioGuideListener? = null

    fun setListener(listener: AudioGuideListener?) {
        this.listener = listener
    }

    /**
     * ViewModelProvider(this) scopes the model to this fragment, so it survives view rebuilds and
     * is created once in onCreate.
     */
    override fun createViewModel(): BaseDataViewModel<OoiDetailed> = ViewModelProvider(this).get(OoiDetailViewModel::class.java)

    override fun createContainer(): SelectableListAdapter<OoiDetailed> = object : SelectableListAdapter<OoiDetailed>(this, null) {
        // A single view type, so RecyclerView can reuse any row for any item.
        override fun getItemViewType(item: OoiDetailed) = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = TextView(parent.context).apply {
                // These paddings are raw pixels, not dp.
                setPadding(48, 32, 48, 32)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun bindViewHolder(item: OoiDetailed, viewHolder: RecyclerView.ViewHolder) {
            (viewHolder.itemView as TextView).text = item.title
            // The click handler captures the bound item, so a recycled row reports the item bound
            // to it last.
            viewHolder.itemView.setOnClickListener { listener?.onAudioGuideClick(this@AudioGuideListFragment, item) }
        }
    }

    /** Builds the list of the given object ids, with the texts shown while it is empty. */
    class AudioGuideFragmentBuilder {
        private val args = Bundle()

        /**
         * The base class passes the arguments to getOrCreateDataSource, which is where this data
         * source is read.
         */
        fun withIds(ids: List<String>) = apply { args.putParcelable("ooi_data_source", ListDataSource(ids)) }

        fun withEmptyViewConfiguration(config: EmptyViewConfig) = apply { args.putParcelable("empty_view_configuration", config) }

        /**
         * The arguments are copied, so later builder calls do not change a fragment already built.
         */
        fun build() = AudioGuideListFragment().apply { arguments = Bundle(args) }
    }
}
