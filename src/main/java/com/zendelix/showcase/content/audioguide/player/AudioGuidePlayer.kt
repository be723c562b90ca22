package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.ai
import com.google.android.exoplayer2.aq
import com.google.android.exoplayer2.i.h
import com.google.android.exoplayer2.l.j
import com.google.android.exoplayer2.upstream.p
import com.google.android.exoplayer2.x
import com.zendelix.framework.ArgLazy
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication

/**
 * One instance per process, reached through the companion's ArgLazy.
 */
class AudioGuidePlayer private constructor(val context: Context) {

    /**
     * Built lazily on first use, so no data source exists until a playlist is set.
     */
    private val dataSourceFactory: Lazy<p> = lazy {
        p(context, OAX.userAgent(context))
    }
    var audioAttributes: com.google.android.exoplayer2.b.d_2 = com.google.android.exoplayer2.b.d_2.a_2()
        .a(2)
        .b(1)
        .a()
        private set

    var player: aq? = null
        private set
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: com.google.android.exoplayer2.ext.a.a_2? = null
    private var playlist: h? = null
    private var notificationManager: com.google.android.exoplayer2.ui.d_2? = null

    /**
     * Safe to call again: the player, session and playlist are built only once, while a
     * notification listener given later can still attach the notification.
     */
    fun initialize(customEventListener: ai.a_2?, notificationListener: com.google.android.exoplayer2.ui.d_2.c_2?) {
        val instance = AudioGuideManager.getInstance(context)

        if (player == null) {
            val player = aq.a_2(context).a()
            player.a(audioAttributes, true)
            player.d(true)
            customEventListener?.let { player.a(it) }
            this.player = player

            // The session connector is created only with a new session, so a session never has two
            // connectors.
            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(context, context.packageName)

                mediaSession?.let {
                    if (mediaSessionConnector == null) {
                        val mediaSessionConnector = com.google.android.exoplayer2.ext.a.a_2(it)
                        mediaSessionConnector.a(player)
                        mediaSessionConnector.a(object : com.google.android.exoplayer2.ext.a.b_2(it) {
                            override fun a(player: ai, windowIndex: Int): MediaDescriptionCompat {
                                // The session asks for each window's description by index, so the
                                // manager's items must stay in the same order as the playlist.
                                return instance.getItemDescription(windowIndex).run {
                                    MediaDescriptionCompat.a_2()
                                        .a(this)
                                        .a()
                                }
                            }
                        })
                        this.mediaSessionConnector = mediaSessionConnector
                        it.a(true)
                    }
                }
            }

            if (playlist == null) {
                playlist = h()
            }
        }

        if (notificationListener != null) {
            initializeNotification(notificationListener)
        }

        // Debug logging is attached on every call while the player exists, so repeated calls may
        // add it more than once.
        if (OAApplication.appConfig(context)?.isDebugLoggingEnabled() == true) {
            player?.a(j(null))
        }
    }

    private fun initializeNotification(notificationListener: com.google.android.exoplayer2.ui.d_2.c_2?) {
        if (notificationManager == null) {
            notificationManager = com.google.android.exoplayer2.ui.d_2(
                context,
                context.getString(R.string.notification_channel_audioguide_id),
                48563,
                notificationListener,
                NotificationActionProvider()
            )
                .apply {
                    // Both arguments are -1, so the notification is given no rewind or
                    // fast-forward step.
                    a(com.google.android.exoplayer2.h_2(-1L, -1L))
                    a(player)
                    a(R.drawable.ic_headphones_black_16dp)
                    mediaSession?.let {
                        a(it.c())
                    }
                }
        }
    }

    /**
     * Tears everything down in order: session, notification, player, playlist. Nulling each field
     * lets initialize build fresh objects.
     */
    fun release() {
        mediaSession?.let {
            it.a(false)
            it.b()
        }
        mediaSession = null
        mediaSessionConnector = null

        notificationManager?.a(null as ai?)
        notificationManager = null

        player?.v()
        player = null

        playlist?.i()
        playlist = null
    }

    fun pause() {
        player?.a(false)
    }

    fun play() {
        player?.a(true)
    }

    /**
     * Does nothing until initialize has created the player and playlist.
     */
    fun setPlaylist(mediaItems: List<x>) {
        playlist?.a(mediaItems.toMediaSources(getDataSourceFactory()))
        playlist?.also {
            player?.a(it)
            player?.a(true)
            player?.p()
        }
    }

    fun seekToIndex(index: Int, mediaItems: List<x>) {
        // State 4 is the ended state here; the seek waits until the sources are added, because
        // seeking earlier could target a window that does not exist yet.
        if (player?.m() == 4) {
            // Playback has ended: seek only once the new sources have been added.
            playlist?.a(mediaItems.toMediaSources(getDataSourceFactory()), Handler(), object : Runnable {
                override fun run() {
                    try {
                        // This value is Long.MIN_VALUE + 1, passed as the start position of the
                        // target window.
                        player?.a(index, -9223372036854775807L)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } else {
            // While not ended, new items are appended and playback carries on from where it is.
            playlist?.a(mediaItems.toMediaSources(getDataSourceFactory()))
        }
    }

    private fun getDataSourceFactory(): p = dataSourceFactory.value

    private inner class NotificationActionProvider : com.google.android.exoplayer2.ui.d_2.b_2 {
        override fun a(context: Context, playerAction: Int): MutableMap<String, NotificationCompat.Action> {
            val actions = HashMap<String, NotificationCompat.Action>()
            val title = context.getString(R.string.stop)
            actions["action_audio_guide_stop"] = AudioGuideService.buildStopAction(context, R.drawable.ic_notification_stop, title)
            return actions
        }

        /**
         * Only the stop action is shown, whatever the player state.
         */
        override fun a(player: ai): List<String> {
            return mutableListOf("action_audio_guide_stop")
        }

        override fun a(player: ai, action: String, intent: Intent) {
        }
    }

    companion object : ArgLazy<AudioGuidePlayer, Context>(::AudioGuidePlayer)
}
