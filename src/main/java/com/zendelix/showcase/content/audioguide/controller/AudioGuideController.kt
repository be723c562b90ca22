package com.zendelix.showcase.content.audioguide.controller

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.display.StringFormatter
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AppConfig
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager.PlayerListener
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer
import com.zendelix.showcase.content.audioguide.player.audioGuides
import com.zendelix.showcase.content.audioguide.player.toMediaItems
import com.zendelix.showcase.framework.Logger

class AudioGuideController @JvmOverloads constructor(
    context: Context,
    private val contentView: ConstraintLayout,
    private val playerType: PlayerType = PlayerType.REMOTE_AND_LOCAL,
    lightStyle: Boolean = false,
    private val expandDescription: Boolean = false,
) : View.OnAttachStateChangeListener,
    PlayerListener {

    enum class PlayerType(private val rawValue: Int) {

        /**
         * Displays track name and description in the title and description label, there is no player
         * controlled by this.
         */
        REMOTE_ONLY(1),

        /**
         * Controls playback of the master audio to which the images are added via
         * [AudioGuideController.setOoiDetailed]
         */
        REMOTE_AND_LOCAL(2),

        /**
         * Controls playback of the images added via [AudioGuideController.setLocalImages]
         */
        LOCAL_ONLY(3)
    }

    /**
     * The context that we are showing in.
     */
    val context: Context

    /**
     * The currently handled [OoiDetailed] if [playerType] is [PlayerType.REMOTE_AND_LOCAL]
     */
    private var ooiDetailed: OoiDetailed? = null

    /**
     * The currently prepared player, with the _current_ track selected.
     */
    private var player: ExoPlayer? = null

    /**
     * The [MediaSelectionListener] to notify about the changed track
     */
    private var listener: MediaSelectionListener? = null

    /**
     * A reference to the [AudioGuideManager] that handles the global audio guide playback.
     */
    private val playerManager: AudioGuideManager

    /**
     * The currently displayed audio guide entries. Fills on calls to [setOoiDetailed] and
     * [setLocalImages]. If a [player] exists, it reflects this playlist.
     */
    private val playlist: MutableList<MediaItem>

    /**
     * This is used to display the title for _this_ controller. It is not used to display the current
     * track name. It is only shown if [playerType] is [PlayerType.REMOTE_ONLY].
     */
    private var titleView: TextView?

    /**
     * The label that holds the currently playing track name.
     */
    private var mediaNameView: TextView?

    /**
     * The label that holds the currently playing track description
     */
    private var descriptionView: TextView?

    /**
     * Shows the detailed object's thumbnail
     */
    private var iconView: ImageView?

    /**
     * This is created on init, but has no data until the call to [setOoiDetailed] or
     * [setLocalImages]
     */
    private val adapter: ContentPagerAdapter

    /**
     * Used in combination with the [tabLayout] if [playerType] is [PlayerType.REMOTE_AND_LOCAL] and
     * there is more than one audio guide entry.
     */
    private var viewPager: ViewPager?
    private var tabLayout: TabLayout?
    private var controlView: PlayerControlView?

    /**
     * Intercepts play and pause of the control view to coordinate the local player with the
     * [playerManager].
     */
    private fun controlDispatcher(controlledPlayer: Player): Player = object : ForwardingPlayer(controlledPlayer) {
        // Intercepts the control view's play button. Playing pauses the manager first so the
        // global and the local player never play at the same time.
        override fun play() {
            applyPlayWhenReady(true)
            controlledPlayer.prepare()
            super.play()
        }
    }

    private val eventListener: Player.Listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only the ended state matters here; pausing the local player does not resume the
            // manager, only reaching the end of the playlist does.
            if (playbackState == Player.STATE_ENDED) {
                // Local playback ended, hand playback back to the manager.
                applyPlayWhenReady(false)
            }
        }

        // Fires on track transitions, so listener and labels follow automatic advances as well as
        // explicit seeks.
        override fun onMediaItemTransition(window: MediaItem?, index: Int) {
            listener?.onMediaSelected(window?.mediaId)
            showTrackInfo(window)
        }

        override fun onPlayerError(error: PlaybackException) {
        }
    }

    init {
        this.context = context
        playerManager = AudioGuideManager.getInstance(context)
        playlist = mutableListOf()
        View.inflate(context, R.layout.audio_controller_view, contentView)
        titleView = contentView.findViewById(R.id.title)
        mediaNameView = contentView.findViewById(R.id.media_name)
        descriptionView = contentView.findViewById(R.id.media_description)
        iconView = contentView.findViewById(R.id.media_icon)
        adapter = ContentPagerAdapter()
        viewPager = contentView.findViewById(R.id.audio_slider_view_pager)
        // Paging only seeks a local player in REMOTE_AND_LOCAL mode; while attached to the manager
        // there is no local player and the swipe changes nothing.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                if (playerType == PlayerType.REMOTE_AND_LOCAL) {
                    if (player != null) {
                        // C.TIME_UNSET seeks to the default start of the selected window rather
                        // than keeping the old position.
                        player?.seekTo(position, C.TIME_UNSET)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        tabLayout = contentView.findViewById(R.id.tab_dots_layout)
        // The dots follow the pager; the pager pages are empty layouts and only carry the count.
        tabLayout?.setupWithViewPager(viewPager, true)
        controlView = contentView.findViewById(R.id.audio_player_control_view)
        // A negative timeout keeps the controls visible permanently instead of hiding them after
        // inactivity.
        controlView?.setShowTimeoutMs(-1)
        if (lightStyle) {
            val whiteTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
            controlView?.findViewById<ImageButton>(R.id.exo_play)
                ?.setBackgroundResource(R.drawable.ic_circle_white)
            controlView?.findViewById<ImageButton>(R.id.exo_play)
                ?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))
            controlView?.findViewById<ImageButton>(R.id.exo_pause)
                ?.setBackgroundResource(R.drawable.ic_circle_white)
            controlView?.findViewById<ImageButton>(R.id.exo_pause)
                ?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))
            controlView?.findViewById<ImageButton>(R.id.exo_next)?.imageTintList = whiteTint
            controlView?.findViewById<ImageButton>(R.id.exo_prev)?.imageTintList = whiteTint
            controlView?.findViewById<TextView>(R.id.exo_duration)
                ?.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            controlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)
                ?.setPlayedColor(ContextCompat.getColor(context, R.color.oa_white))
            controlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)
                ?.setScrubberColor(ContextCompat.getColor(context, R.color.oa_white))
            mediaNameView?.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            iconView?.imageTintList = whiteTint
        }
        // Hidden until items arrive in updateViews, so an object without audio guides shows
        // nothing.
        contentView.setVisibility(View.GONE)
        // Playback is set up on attach and torn down on detach, so this controller follows the
        // view's lifetime.
        contentView.addOnAttachStateChangeListener(this)
        titleView?.setVisibility(if (playerType == PlayerType.REMOTE_ONLY) View.VISIBLE else View.GONE)
        mediaNameView?.setVisibility(View.VISIBLE)
        descriptionView?.setVisibility(View.VISIBLE)
        iconView?.setVisibility(View.VISIBLE)
        if (playerType == PlayerType.REMOTE_AND_LOCAL) {
            tabLayout?.setVisibility(View.VISIBLE)
            viewPager?.setVisibility(View.VISIBLE)
        }
    }

    fun setOoiDetailed(ooiDetailed: OoiDetailed) {
        // A wrong player type is only logged; the images are loaded anyway.
        if (playerType != PlayerType.REMOTE_AND_LOCAL) {
            Logger.log("AudioGuideContent", "Must not be called for playerType != REMOTE_AND_LOCAL")
        }
        this.ooiDetailed = ooiDetailed
        loadImages(ooiDetailed.audioGuides)
    }

    /**
     * Method that manually sets the available content images.
     *
     * @param items A list of images that are the content's audio guides.
     */
    fun setLocalImages(items: List<Image>?) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            Logger.log("AudioGuideContent", "Must not be called for playerType != LOCAL_ONLY")
        }
        loadImages(items)
    }

    private fun loadImages(items: List<Image>?) {
        // Null or empty input returns early, leaving the view hidden and the playlist unchanged.
        if (items.isNullOrEmpty()) return
        items.toMediaItems(context, object : ResultListener<List<MediaItem>> {
            override fun onResult(result: List<MediaItem>?) {
                addItems(result.orEmpty())
            }

            private fun addItems(items: List<MediaItem>) {
                // Items are appended, not replaced, so repeated calls grow the playlist with
                // possible duplicates.
                playlist.addAll(items)
                updateViews()
            }
        })
    }

    private fun updateViews() {
        contentView.setVisibility(View.VISIBLE)
        // The pager is used only with two or more entries; a single entry would show one lone dot.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && playlist.size > 1) {
            viewPager?.adapter = adapter
            adapter.notifyDataSetChanged()
        } else {
            viewPager?.setVisibility(View.GONE)
            tabLayout?.setVisibility(View.GONE)
        }
        startPlayback()
    }

    inner class ContentPagerAdapter() : PagerAdapter() {
        override fun isViewFromObject(view: View, someObject: Any) = view == someObject

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = ConstraintLayout(context)
            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }

        override fun getCount(): Int {
            return playlist.size
        }
    }

    // <MediaSelectionListener>
    fun setListener(listener: MediaSelectionListener) {
        this.listener = listener
    }

    fun playMedia(mediaId: String, playWhenReady: Boolean) {
        if (playerType != PlayerType.LOCAL_ONLY) return
        if (player == null || playlist.isEmpty()) return

        // Unknown ids are ignored; the index and the shown track come from the first match, so
        // duplicate ids resolve to the earliest entry.
        if (playlist.any { it.mediaId == mediaId }) {
            val index = playlist.indexOfFirst { it.mediaId == mediaId }
            player?.seekTo(index, C.TIME_UNSET)
            if (playWhenReady) {
                applyPlayWhenReady(true)
                player?.prepare()
            }
            player?.playWhenReady = playWhenReady
            showTrackInfo(playlist.first { it.mediaId == mediaId })
        }
    }
    // </MediaSelectionListener>

    // <PlayerListener>
    override fun onPlayingChanged(playing: Boolean) {
    }

    override fun onEnabledChanged(enabled: Boolean) {
        // Any change of the manager's state re-runs the attach decision between the manager's
        // player and a local one.
        startPlayback()
    }

    override fun onItemChanged(window: MediaItem?, detailedObject: OoiDetailed?) {
        listener?.onMediaSelected(window?.mediaId)
        startPlayback()
    }
    // </PlayerListener>

    /**
     * Attaches either the [playerManager]'s player or a local player to this controller, depending on
     * [playerType] and on whether the manager's current item is part of the [playlist].
     *
     * @param windowId An optional, to be selected windows' id
     */
    private fun startPlayback(windowId: String? = null) {
        val manager = AudioGuideManager.getInstance(context)
        val isActive = manager.isActive

        if (isActive && playerType != PlayerType.LOCAL_ONLY) {
            manager.addListener(this)
            // Attach to the manager when its current item is part of this playlist; otherwise only
            // REMOTE_ONLY attaches, as it has no playlist of its own.
            val attachToManager = if (!manager.currentItem?.mediaId.isNullOrEmpty() &&
                    playlist.map { it.mediaId }.contains(manager.currentItem?.mediaId)
            ) {
                true
            } else {
                playerType == PlayerType.REMOTE_ONLY
            }
            if (!attachToManager) {
                preparePlayer(windowId = windowId)
            } else {
                // The local player is released before attaching so the control view shows a single
                // player.
                releasePlayer()
                attachPlayer(controlView = controlView, windowId = manager.currentItem?.mediaId)
            }
        } else {
            when (playerType) {
                PlayerType.REMOTE_ONLY -> {
                    // REMOTE_ONLY stays hidden while the manager is inactive, but still listens so
                    // it reappears once the manager becomes active.
                    contentView.setVisibility(View.GONE)
                    manager.addListener(this)
                }
                PlayerType.REMOTE_AND_LOCAL -> preparePlayer(windowId = windowId)
                PlayerType.LOCAL_ONLY -> preparePlayer()
            }
        }
    }

    private fun attachPlayer(
        controlView: PlayerControlView?, windowId: String? = null
    ) {
        val p = playerManager.exoPlayer
        if (p != null) {
            // Clearing first forces the control view to rebind even when the same player instance
            // is set again.
            controlView?.setPlayer(null)
            controlView?.setPlayer(p)
            when (playerType) {
                PlayerType.REMOTE_ONLY -> {
                    // REMOTE_ONLY shows content only while the manager is active and has a current
                    // window; otherwise the view is hidden.
                    if (p.currentMediaItemIndex != C.INDEX_UNSET && playerManager.isActive) {
                        val itemWithTitle = playerManager.getItemWithTitle(p.currentMediaItemIndex)
                        if (itemWithTitle != null) {
                            contentView.setVisibility(View.VISIBLE)
                            showTrackInfo(itemWithTitle.first, itemWithTitle.second)
                        }
                    } else {
                        contentView.setVisibility(View.GONE)
                    }
                }
                PlayerType.REMOTE_AND_LOCAL -> {
                    showTrackInfo(playlist.firstOrNull { it.mediaId == windowId })
                }
                PlayerType.LOCAL_ONLY -> {}
            }
        }
    }

    private fun preparePlayer(
        windowId: String? = null,
    ) {
        // An empty playlist keeps any existing local player untouched.
        if (playlist.isEmpty()) return
        // Since any existing player is released first, the null check below always passes and each
        // call builds a fresh player.
        releasePlayer()
        if (player == null) {
            val newPlayer = ExoPlayer.Builder(context).build()
            // Passing true lets the player handle audio focus with the shared audio attributes.
            newPlayer.setAudioAttributes(AudioGuidePlayer.getInstance(context).audioAttributes, true)
            newPlayer.setHandleAudioBecomingNoisy(true)
            player = newPlayer
            player?.setMediaItems(playlist)
            player?.addListener(eventListener)
            // The control view drives the player through the dispatcher, so play/pause is still
            // coordinated with the manager.
            controlView?.setPlayer(controlDispatcher(newPlayer))
            val config: AppConfig? = OAApplication.getAppConfig(context)
            if (config != null && config.isPlayerLoggingEnabled()) {
                player?.addAnalyticsListener(EventLogger())
            }

            if (windowId != null && playlist.map { it.mediaId }.contains(windowId)) {
                showTrackInfo(playlist.firstOrNull { it.mediaId == windowId })
            } else {
                // An unknown or missing windowId falls back to the first entry, which exists
                // because the playlist is not empty.
                showTrackInfo(playlist[0])
            }
        }
    }

    /**
     * Updates the track name, description and the view pager based on the given window.
     *
     * @param window The currently playing/selected window
     * @param subtitle An optional prefix for the track name
     */
    private fun showTrackInfo(
        window: MediaItem?,
        subtitle: String? = null,
    ) {
        if (window == null) return

        // With a subtitle the name reads "subtitle - title", e.g. "Stage 2 - Gorge".
        mediaNameView?.text = if (subtitle == null) window.mediaMetadata.title else subtitle + " - " + window.mediaMetadata.title
        if (descriptionView != null) {
            val description = window.localConfiguration?.tag
            if (description != null) {
                // A non-String description is cast to null before formatting.
                val formattedDescription = StringFormatter.format(description as? String).toString()
                if (expandDescription) {
                    // When expanded, the line limit and ellipsis from the layout are removed; a
                    // non-expanded view keeps them.
                    descriptionView?.maxLines = Integer.MAX_VALUE
                    descriptionView?.ellipsize = null
                }
                descriptionView?.text = formattedDescription
                descriptionView?.setVisibility(View.VISIBLE)
            } else {
                descriptionView?.setVisibility(View.GONE)
            }
        }
        if (playerType == PlayerType.REMOTE_AND_LOCAL && player != null) {
            // A window missing from the playlist gives index -1 for the pager.
            val index = playlist.indexOf(window)
            viewPager?.currentItem = index
        }
    }

    private fun releasePlayer() {
        val p = player ?: return
        // The player is stopped and released before the reference is cleared, so no released
        // instance stays bound to the control view.
        p.stop()
        p.release()
        player = null
        controlView?.setPlayer(null)
    }

    /**
     * A helper method that wraps the decision if we are pausing the [playerManager] or resuming it.
     *
     * @param shouldResume If true, the local player starts playing and the [playerManager] is paused
     */
    private fun applyPlayWhenReady(shouldResume: Boolean) {
        // Resuming local playback pauses the manager and vice versa; the two are never meant to
        // play together.
        if (shouldResume) {
            playerManager.pause()
        } else {
            playerManager.resume()
        }
    }

    /**
     * Sets up playback for the current state once the view is attached.
     */
    override fun onViewAttachedToWindow(view: View) {
        startPlayback()
    }

    /**
     * Releases the local player and removes ourselves as the [playerManager]'s listener.
     */
    override fun onViewDetachedFromWindow(view: View) {
        releasePlayer()
        // Unregistering here stops manager callbacks from reaching a detached view.
        playerManager.removeListener(this)
    }
}
