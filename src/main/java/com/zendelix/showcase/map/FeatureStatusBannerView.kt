/*
 * Shows one line of text in a tappable LinearLayout that reports either the buddy beacon or the
 * audio guide status, with a background color that matches that status. A runnable posted to the
 * view's handler redraws the banner on a repeating delay. When both features are active, it
 * switches between them on each run, because each branch only fires if its mode is not the one
 * already shown. Preference changes go through refreshStatus, which redraws, retunes the delay,
 * reports visibility and stops everything once nothing is active. Registration happens on attach
 * and is undone on detach.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.MediaItem
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.ResourceIds
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.PositionAge
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences
import java.util.concurrent.TimeUnit

/**
 * Shows a badge/banner to visualize the feature statuses
 */
class FeatureStatusBannerView constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SharedPreferences.OnSharedPreferenceChangeListener, BuddyBeaconManager.SendTimeListener, AudioGuideManager.PlayerListener {

    /**
     * Records which feature the banner currently shows; the refresh runnable compares against it
     * to alternate.
     */
    enum class StatusMode(private val rawValue: Int) {
        SHOW_BUDDY_BEACON_STATUS(1), SHOW_AUDIO_GUIDE_STATUS(2);
    }

    /**
     * Receives taps along with the mode shown at that moment, and whether any feature is active
     * after each refresh.
     */
    interface StatusListener {
        fun onStatusClicked(mode: StatusMode?)
        fun setBannerShown(isShown: Boolean)
    }

    private val statusText: TextView = TextView(context)
    private val buddyBeaconPrefs: BuddyBeaconPreferences = BuddyBeaconPreferences(context)
    /**
     * Supplies isActive, which drives the audio branch, the banner color and the visibility
     * checks.
     */
    private val audioGuidePlayer: AudioGuidePreferences = AudioGuidePreferences(context)

    var listener: StatusListener? = null
    /**
     * Null until the first update, so a tap before then reports null.
     */
    private var status: StatusMode? = null
    /**
     * Starts at INTERVAL seconds; refreshStatus changes it and keeps the previous value when none
     * of its cases match.
     */
    private var refreshDelayMillis = TimeUnit.SECONDS.toMillis(INTERVAL)
    /**
     * Keeps the banner visible even when no feature is active; read from the view's styled attributes.
     */
    private var keepVisible = false
    private val refreshRunnable: Runnable = object : Runnable {
        override fun run() {

            when {
                (status != StatusMode.SHOW_BUDDY_BEACON_STATUS && (buddyBeaconPrefs.isStatusActive || buddyBeaconPrefs.isAutoSending) || keepVisible) -> {
                    // When only auto-sending is on, 0 is passed, which becomes an age of -1 below.
                    val lastSentTime = if (buddyBeaconPrefs.isStatusActive) buddyBeaconPrefs.lastSentTime else 0L
                    updateBuddyBeaconStatus(lastSentTime)
                }
                status != StatusMode.SHOW_AUDIO_GUIDE_STATUS && audioGuidePlayer.isActive -> {
                    updateAudioGuideStatus()
                }
            }
            // Reschedules itself; the loop ends only when removeCallbacks runs in
            // unregisterListeners.
            handler.postDelayed(this, refreshDelayMillis)
        }
    }

    private fun updateBuddyBeaconStatus(sendTime: Long) {
        status = StatusMode.SHOW_BUDDY_BEACON_STATUS
        // Example: a send 90 000 ms ago gives diff 90 seconds; a sendTime of 0 or less gives -1.
        val diff = if (sendTime > 0) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - sendTime) else -1L
        statusText.text = BuddyBeaconHelper.getAlertMessage(context, sendTime)
        // The age since the last send picks the background color.
        val status = PositionAge.fromAge(diff)
        setBackgroundColor(ContextCompat.getColor(context, status.positionLogColorRes()))
    }

    private fun updateAudioGuideStatus(paused: Boolean = false) {
        status = StatusMode.SHOW_AUDIO_GUIDE_STATUS
        // When no title is available, the generic enabled text is shown instead of the item name.
        val currentItem = AudioGuideManager.getInstance(context).currentItem
        val itemName = currentItem?.mediaMetadata?.title

        if (itemName != null) {
            statusText.text = if (paused) {
                // The {audio} placeholder in the resource string is replaced with the item title.
                resources.getString(R.string.audio_guide_status_paused).replace("{audio}", itemName.toString())
            } else {
                resources.getString(R.string.audio_guide_status_playing).replace("{audio}", itemName.toString())
            }
        } else {
            statusText.text = resources.getString(R.string.audio_guide_status_enabled)
        }

        // The gray background marks that the audio guide is no longer active while its text is
        // still shown.
        val colorRes = if (audioGuidePlayer.isActive) R.color.oa_map_position_color else R.color.oa_gray_9f
        setBackgroundColor(ContextCompat.getColor(context, colorRes))
    }

    /**
     * Registers the listeners first, then posts the runnable once to start the refresh loop;
     * handler is null while detached, so no loop starts then.
     */
    private fun registerListeners() {

        BuddyBeaconManager.getInstance(context).addTimeListener(this)
        BuddyBeaconPreferences.registerListener(context, this)

        AudioGuideManager.getInstance(context).addListener(this)
        AudioGuidePreferences.registerListener(context, this)

        handler?.post(refreshRunnable)
    }

    private fun unregisterListeners() {
        // Removing the pending runnable first keeps no further refresh from running after the
        // listeners are gone.
        handler?.removeCallbacks(refreshRunnable)
        BuddyBeaconManager.getInstance(context).removeTimeListener(this)
        BuddyBeaconPreferences.unregisterListener(context, this)

        AudioGuideManager.getInstance(context).removeListener(this)
        AudioGuidePreferences.unregisterListener(context, this)
    }

    private fun refreshStatus() {
        // Redraws at once and also posts another delayed run.
        refreshRunnable.run()

        // Adjust the update interval depending on the current status
        if (!buddyBeaconPrefs.isStatusActive && buddyBeaconPrefs.isAutoSending) {
            // Longer interval while the buddy beacon only sends automatically
            refreshDelayMillis = TimeUnit.MINUTES.toMillis(1)
        } else if (buddyBeaconPrefs.isStatusActive && !audioGuidePlayer.isActive) {
            // Default interval
            refreshDelayMillis = TimeUnit.SECONDS.toMillis(INTERVAL)
        } else if (buddyBeaconPrefs.isStatusActive && audioGuidePlayer.isActive) {
            // Shorter interval while buddy beacon and audio guide are both active
            refreshDelayMillis = TimeUnit.SECONDS.toMillis(20L)
        }

        // keepVisible is not part of this check, so the listener may be told to hide the banner
        // while the view keeps refreshing.
        val shouldBeVisible = buddyBeaconPrefs.isStatusActive || buddyBeaconPrefs.isAutoSending || audioGuidePlayer.isActive
        listener?.setBannerShown(shouldBeVisible)

        // After this, updates resume only on the next attach to the window.
        if (!buddyBeaconPrefs.isStatusActive && !buddyBeaconPrefs.isAutoSending && !keepVisible && !audioGuidePlayer.isActive) {
            // Stop updating when no feature is active and the banner need not stay visible
            unregisterListeners()
        }
    }

    init {
        val ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FeatureStatusBannerView)
        // Index 0 is the first attribute of the styleable array; the default stays false.
        keepVisible = ta.getBoolean(0, keepVisible)
        ta.recycle()

        statusText.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        statusText.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        statusText.setPadding(2, 2, 2, 2)
        statusText.gravity = Gravity.CENTER_HORIZONTAL
        statusText.maxLines = 1
        addView(statusText)

        setOnClickListener { listener?.onStatusClicked(status) }
    }

    /**
     * BuddyBeaconManager.SendTimeListener methods
     */
    override fun onTick(diffMillis: Long) {
        // The tick value is passed on as the send timestamp.
        updateBuddyBeaconStatus(diffMillis)
    }

    // SharedPreferences.OnSharedPreferenceChangeListener methods
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key cannot match a watched key, so it is ignored.
        if (key == null) {
            return
        }
        // Each of these five keys triggers the same full refresh; any other key is ignored.
        when (key) {
            "buddybeacon_status_active" -> refreshStatus()
            "buddybeacon_pref_sending_duration" -> refreshStatus()
            "buddybeacon_last_sent_time" -> refreshStatus()
            "audioguide_status_active" -> refreshStatus()
            "audioguide_current_playing_media_id" -> refreshStatus()
        }
    }

    override fun onEnabledChanged(enabled: Boolean) {
        updateAudioGuideStatus()
    }

    override fun onItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?) {
        updateAudioGuideStatus()
    }

    override fun onPlayingChanged(isLoading: Boolean) {
        // The flag's true value shows the paused text.
        updateAudioGuideStatus(paused = isLoading)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Listeners are only registered when something would be shown; otherwise visibility is
        // left as the layout set it.
        if (buddyBeaconPrefs.isStatusActive || buddyBeaconPrefs.isAutoSending || keepVisible || audioGuidePlayer.isActive) {
            registerListeners()
            visibility = View.VISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        unregisterListeners()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Default refresh delay, in seconds.
         */
        private const val INTERVAL = 30L
    }
}
