/*
 * Wraps one ExoPlayer that plays the audio guide as a single concatenated playlist, and links it
 * to a media session and a media-style notification. initialize must run first: it builds the
 * player, the session, the queue navigator and an empty playlist. Until then, setPlaylist,
 * seekToIndex, play and pause do nothing, because every field they use is null. Media items become
 * progressive sources through one lazily built HTTP data source factory and are appended to the
 * playlist. release tears all of this down and sets every field to null, so a later initialize
 * builds everything again.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.zendelix.framework.ArgLazy
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication

class AudioGuidePlayer private constructor(val context: Context) {

    /**
     * Built on first use and then reused for every source; its HTTP requests carry the user agent
     * that OAX reports for this context.
     */
    private val dataSourceFactory: Lazy<DefaultDataSource.Factory> = lazy {
        DefaultDataSource.Factory(context, com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory().setUserAgent(OAX.userAgent(context)))
    }
    /**
     * Speech content with media usage; initialize passes these with audio-focus handling switched
     * on, so the player requests and reacts to audio focus itself.
     */
    var audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
        .setUsage(C.USAGE_MEDIA)
        .build()
        private set

    /**
     * Null before initialize and after release; callers can read it, but only this class replaces
     * it.
     */
    var player: ExoPlayer? = null
        private set
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * Every list passed to setPlaylist or seekToIndex is appended here, so the playlist only grows
     * until release clears it.
     */
    private var playlist: ConcatenatingMediaSource? = null
    private var notificationManager: PlayerNotificationManager? = null

    /**
     * Each component is created only while its field is null, so a repeated call keeps the
     * existing player and does not add customEventListener again; the notification and
     * debug-logging steps below still run on every call.
     */
    fun initialize(customEventListener: Player.Listener?, notificationListener: PlayerNotificationManager.MediaDescriptionAdapter?) {
        val instance = AudioGuideManager.getInstance(context)

        if (player == null) {
            val player = ExoPlayer.Builder(context).build()
            player.setAudioAttributes(audioAttributes, true)
            // Pauses playback when audio output becomes noisy, for example when headphones are
            // unplugged.
            player.setHandleAudioBecomingNoisy(true)
            customEventListener?.let { player.addListener(it) }
            this.player = player

            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(context, context.packageName)

                mediaSession?.let {
                    if (mediaSessionConnector == null) {
                        val mediaSessionConnector = MediaSessionConnector(it)
                        mediaSessionConnector.setPlayer(player)
                        // The session's queue has one entry per playlist window, titled with
                        // whatever AudioGuideManager reports for that window index; no other
                        // description fields are set.
                        mediaSessionConnector.setQueueNavigator(object : TimelineQueueNavigator(it) {
                            override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                                return instance.getItemDescription(windowIndex).run {
                                    MediaDescriptionCompat.Builder()
                                        .setTitle(this)
                                        .build()
                                }
                            }
                        })
                        this.mediaSessionConnector = mediaSessionConnector
                        // The session is switched on only after the connector has linked it to the
                        // player.
                        it.isActive = true
                    }
                }
            }

            if (playlist == null) {
                playlist = ConcatenatingMediaSource()
            }
        }

        if (notificationListener != null) {
            initializeNotification(notificationListener)
        }

        // Checked on every call, so each call made while debug logging is on attaches one more
        // EventLogger to the current player.
        if (OAApplication.appConfig(context)?.isDebugLoggingEnabled() == true) {
            player?.addAnalyticsListener(EventLogger())
        }
    }

    private fun initializeNotification(notificationListener: PlayerNotificationManager.MediaDescriptionAdapter?) {
        if (notificationManager == null) {
            // Built only once; id 48563 is also the id AudioGuideService uses for its foreground
            // notification and cancels on stop, so both notifications share one id.
            notificationManager = PlayerNotificationManager.Builder(
                context,
                48563,
                context.getString(R.string.notification_channel_audioguide_id)
            )
                .setCustomActionReceiver(NotificationActionProvider())
                .apply { notificationListener?.let { setMediaDescriptionAdapter(it) } }
                .setSmallIconResourceId(R.drawable.ic_headphones_black_16dp)
                .build()
                .apply {
                    // The notification is given no rewind or fast-forward step.
                    setUseRewindAction(false)
                    setUseFastForwardAction(false)
                    setPlayer(player)
                    // The session token lets the notification act as controls for the same session
                    // the connector drives; this step is skipped when no session exists.
                    mediaSession?.let {
                        setMediaSessionToken(it.sessionToken)
                    }
                }
        }
    }

    /**
     * The notification manager is detached before player.release so it is not left pointing at a
     * released player; because every field ends up null, a later initialize recreates each
     * component.
     */
    fun release() {
        mediaSession?.let {
            it.isActive = false
            it.release()
        }
        mediaSession = null
        mediaSessionConnector = null

        notificationManager?.setPlayer(null)
        notificationManager = null

        player?.release()
        player = null

        playlist?.clear()
        playlist = null
    }

    fun pause() {
        player?.pause()
    }

    fun play() {
        player?.play()
    }

    /**
     * Appends rather than replaces: calls with 3 and then 2 items leave a 5-item playlist. The
     * playlist is then set as the source and prepared with playWhenReady on, so playback starts
     * once it is ready. Nothing happens while the playlist is null.
     */
    fun setPlaylist(mediaItems: List<MediaItem>) {
        playlist?.addMediaSources(mediaItems.toMediaSources(getDataSourceFactory()))
        playlist?.also {
            player?.setMediaSource(it)
            player?.playWhenReady = true
            player?.prepare()
        }
    }

    /**
     * Always appends mediaItems, but jumps to index only when playback has ended. The index counts
     * over the whole playlist: after 3 finished items, appending 2 and passing 3 starts the first
     * new item. In any other state the position is left unchanged.
     */
    fun seekToIndex(index: Int, mediaItems: List<MediaItem>) {
        if (player?.playbackState == Player.STATE_ENDED) {
            // Playback has ended: seek only once the new sources have been added.
            playlist?.addMediaSources(mediaItems.toMediaSources(getDataSourceFactory()), Handler(), object : Runnable {
                override fun run() {
                    try {
                        player?.seekTo(index, C.TIME_UNSET)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } else {
            playlist?.addMediaSources(mediaItems.toMediaSources(getDataSourceFactory()))
        }
    }

    private fun getDataSourceFactory(): DefaultDataSource.Factory = dataSourceFactory.value

    /**
     * Adds a single Stop button to the player notification. Its PendingIntent comes from
     * AudioGuideService.buildStopAction and targets the service directly, which is why
     * onCustomAction has nothing to do.
     */
    private inner class NotificationActionProvider : PlayerNotificationManager.CustomActionReceiver {
        override fun createCustomActions(context: Context, playerAction: Int): MutableMap<String, NotificationCompat.Action> {
            val actions = HashMap<String, NotificationCompat.Action>()
            val title = context.getString(R.string.stop)
            actions["action_audio_guide_stop"] = AudioGuideService.buildStopAction(context, R.drawable.ic_notification_stop, title)
            return actions
        }

        override fun getCustomActions(player: Player): List<String> {
            return mutableListOf("action_audio_guide_stop")
        }

        override fun onCustomAction(player: Player, action: String, intent: Intent) {
        }
    }

    /**
     * Instances come only through the companion, which is given the private constructor.
     */
    companion object : ArgLazy<AudioGuidePlayer, Context>(::AudioGuidePlayer)
}
