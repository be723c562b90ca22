/*
 * A card for the latest tour or track. It inflates its layout when constructed and wires default
 * button actions. Each bind call then chooses one of three states: a done tour or track, a planned
 * tour, or an empty state when there is no usable item. The empty state offers the tour planner
 * and the track recorder. Every click is passed to the LatestTourActionListener as a
 * LatestTourAction, together with the bound item or null. The listener is read when a click
 * happens, so it can be set or replaced at any time.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.hohetauern.R
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.utils.LayoutUtils

class MyPageLatestTourSnippetView(
    context: Context,
    attrs: AttributeSet?,
) : LatestTourView,
    LinearLayout(context, attrs) {

    private lateinit var snippetView: OoiSnippetView
    private lateinit var downloadedImage: ImageView
    private lateinit var lockImage: ImageView
    private lateinit var titleText: TextView
    private lateinit var subText: TextView
    private lateinit var helpText: TextView
    private lateinit var firstActionButton: StandardButton
    private lateinit var secondActionButton: StandardButton
    /**
     * Created once from this view's context. It formats the date lines, instead of the formatter
     * passed to bind.
     */
    private lateinit var dateFormatter: Labels

    private var listener: LatestTourActionListener? = null

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val view = View.inflate(context, R.layout.view_my_page_latest_tour_snippet, this)

        snippetView = view.findViewById(R.id.latest_tour_ooi_snippet)
        titleText = view.findViewById(R.id.latest_tour_title)
        subText = view.findViewById(R.id.latest_tour_sub)
        helpText = view.findViewById(R.id.latest_tour_help_text)
        firstActionButton = view.findViewById(R.id.latest_tour_first_button)
        secondActionButton = view.findViewById(R.id.latest_tour_second_button)
        lockImage = view.findViewById(R.id.latest_tour_ooi_snippet_lock_image)
        downloadedImage = view.findViewById(R.id.latest_tour_ooi_snippet_download_image)

        // These defaults apply before any bind call. Each branch of bind replaces them with its
        // own listeners.
        firstActionButton.setOnClickListener {
            listener?.onAction(LatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null)
        }

        // When the resource flag is false, the second button is hidden and gets no listener.
        if (resources.getBoolean(R.bool.track_recorder__enabled))
            secondActionButton.setOnClickListener {
                listener?.onAction(LatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null)
            }
        else
            secondActionButton.visibility = View.GONE

        dateFormatter = FormatterFactory.create(context).createLabels()
    }

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, item: OoiDetailed?) {
        // Only items of type TOUR or TRACK get the snippet. A null item or any other type falls
        // through to the empty state.
        if (item != null && (item.type == OoiType.TOUR || item.type == OoiType.TRACK)) {
            snippetView.visibility = View.VISIBLE
            snippetView.bindSnippet(oax, glideRequests, formatter, item)

            // The cast yields null for a Track. The null then selects the track-specific texts and
            // the EDIT_TRACK action.
            val tour = item as? Tour
            val meta = item.meta

            // Any workflow state other than PUBLISHED shows the lock icon.
            if (meta.workflow != Meta.WorkflowState.PUBLISHED) {
                lockImage.visibility = View.VISIBLE
            } else {
                lockImage.visibility = View.GONE
            }

            // The downloaded marker depends on whether the offline maps data contains this item's
            // id.
            val isPresent = OfflineMapsLiveData.containsOoi(context, item.id)
            downloadedImage.visibility = if (isPresent) View.VISIBLE else View.GONE

            // Both views are made visible again because an earlier empty-state bind may have
            // hidden them. The second button shows here regardless of track_recorder__enabled.
            subText.visibility = View.VISIBLE
            secondActionButton.visibility = View.VISIBLE

            // This is null for a Track, and for a tour that has no path or path meta.
            val inputType = tour?.path?.meta?.inputType
            when {
                // GPX imports, recorded tours and every Track count as done. Everything else,
                // including a null input type, counts as planned.
                inputType == InputType.GPX || inputType == InputType.RECORDED || item is Track -> {
                    // The visible text uses getLabel(16) and the content description uses
                    // getLabel() with no argument, both built from the item's createdAt timestamp.
                    subText.text = FormattedText.createResource(context, R.string.done_on)
                        .withValue(dateFormatter.fromMillis(TimestampUtils.millisFromIso8601Timestamp(meta.timestamp?.createdAt)).getLabel(16))
                        .text
                    subText.contentDescription = FormattedText.createResource(context, R.string.done_on)
                        .withValue(dateFormatter.fromMillis(TimestampUtils.millisFromIso8601Timestamp(meta.timestamp?.createdAt)).getLabel())
                        .text
                    helpText.setText(if (tour != null) R.string.latest_tour_help_text_done else R.string.latest_track_help_text_done)
                    firstActionButton.setText(R.string.share)
                    secondActionButton.setText(if (tour != null) R.string.edit_tour else R.string.edit_track)

                    // These lambdas capture this item. Because every bind replaces them, clicks
                    // always report the most recently bound item.
                    snippetView.setOnClickListener {
                        listener?.onAction(LatestTourAction.OPEN_OOI, item)
                    }
                    firstActionButton.setOnClickListener {
                        listener?.onAction(LatestTourAction.SHARE_OOI, item)
                    }
                    secondActionButton.setOnClickListener {
                        listener?.onAction(
                            if (tour != null) LatestTourAction.EDIT_TOUR else LatestTourAction.EDIT_TRACK,
                            item)
                    }
                }
                else -> {
                    // A planned tour shows the same createdAt timestamp, with the planned_on text
                    // instead of done_on.
                    subText.text = FormattedText.createResource(context, R.string.planned_on)
                        .withValue(dateFormatter.fromMillis(TimestampUtils.millisFromIso8601Timestamp(meta.timestamp?.createdAt)).getLabel(16))
                        .text
                    subText.contentDescription = FormattedText.createResource(context, R.string.planned_on)
                        .withValue(dateFormatter.fromMillis(TimestampUtils.millisFromIso8601Timestamp(meta.timestamp?.createdAt)).getLabel())
                        .text
                    helpText.setText(R.string.latest_tour_help_text)
                    firstActionButton.setText(R.string.share)
                    secondActionButton.setText(R.string.start)

                    snippetView.setOnClickListener {
                        listener?.onAction(LatestTourAction.OPEN_OOI, item)
                    }
                    firstActionButton.setOnClickListener {
                        listener?.onAction(LatestTourAction.SHARE_OOI, item)
                    }
                    secondActionButton.setOnClickListener {
                        // The tablet check runs when the click happens. It sends START_NAVIGATION
                        // on tablets and USE_AS_TEMPLATE otherwise.
                        val action =
                            if (LayoutUtils.isTablet(context)) LatestTourAction.START_NAVIGATION else LatestTourAction.USE_AS_TEMPLATE
                        listener?.onAction(action, item)
                    }
                }
            }
        } else {
            // Empty state. Every element that the item branches change is reset here, so nothing
            // from an earlier item stays visible.
            snippetView.visibility = View.GONE
            // The downloaded marker and the lock icon are hidden along with the snippet.
            downloadedImage.visibility = View.GONE
            lockImage.visibility = View.GONE
            subText.visibility = View.GONE
            helpText.setText(R.string.latest_tour_empty_help_text)

            // The first button's label, visibility and listener are all set again, because an item
            // branch turned it into a share button.
            firstActionButton.setText(R.string.tourplanner)
            firstActionButton.visibility = View.VISIBLE
            firstActionButton.setOnClickListener {
                listener?.onAction(LatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null)
            }

            secondActionButton.setText(R.string.alert_track_recorder_start_title)
            // The flag is read again because an item branch always forces the second button
            // visible.
            if (resources.getBoolean(R.bool.track_recorder__enabled)) {
                secondActionButton.visibility = View.VISIBLE
                secondActionButton.setOnClickListener {
                    listener?.onAction(LatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null)
                }
            } else {
                secondActionButton.visibility = View.GONE
            }
        }
    }

    /**
     * Passing null stops all callbacks. Clicks then do nothing until a new listener is set.
     */
    override fun setActionListener(listener: LatestTourActionListener?) {
        this.listener = listener
    }
}
