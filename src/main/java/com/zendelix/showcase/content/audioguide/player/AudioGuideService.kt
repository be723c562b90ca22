/*
 * Runs the audio guide as a sticky foreground service controlled by intent actions. Start begins
 * the guide, feeds steady location updates to AudioGuideManager and shows a notification with a
 * Stop action; stop undoes each of these steps and ends the service. The on/off state is mirrored
 * in AudioGuidePreferences so that a restart by the system can resume the guide. Bound clients
 * reach the service through LocalBinder to read isEnabled and to register player listeners, and
 * these calls all delegate to AudioGuideManager.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import com.zendelix.hohetauern.R
import com.zendelix.location.SteadyLocationLiveData
import com.zendelix.sdk.OAX
import com.zendelix.showcase.CrashlyticsAccess
import com.zendelix.showcase.IntentFactory

class AudioGuideService : LifecycleService() {

    private val binder: LocalBinder = LocalBinder()

    private lateinit var audioGuideManager: AudioGuideManager
    private lateinit var oa: OAX
    private lateinit var audioGuideSettings: AudioGuidePreferences

    /**
     * Valid only after onCreate, because audioGuideManager is lateinit.
     */
    val isEnabled: Boolean
        get() = audioGuideManager.isActive

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)

        return binder
    }

    override fun onCreate() {
        super.onCreate()

        oa = OAX(application)
        audioGuideSettings = AudioGuidePreferences(this)
        audioGuideManager = AudioGuideManager.getInstance(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the stored flag here means a later start with a null intent will not resume the
        // guide.
        if (audioGuideSettings.isActive) {
            audioGuideSettings.isActive = false
        }
        oa.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A null intent is the system restarting the sticky service; the guide resumes only if the
        // preference still says it was on. Unknown actions are ignored.
        when (intent?.action) {
            null -> when {
                audioGuideSettings.isActive -> {
                    CrashlyticsAccess.recordMessage("service re-started by android")
                    startAudioGuide()
                }
            }
            "action_audio_guide_start" -> {
                startAudioGuide()
            }
            "action_audio_guide_stop" -> {
                stopAudioGuide()
            }
        }

        // Sticky: after the system kills the service it recreates it and delivers the null intent
        // handled above.
        return Service.START_STICKY
    }

    private fun startAudioGuide() {
        audioGuideManager.start()

        // The service is the lifecycle owner, so the manager receives location updates only while
        // this service's lifecycle is active.
        SteadyLocationLiveData.getInstance(this).observe(this, audioGuideManager)

        // Same id as the player notification in AudioGuidePlayer.
        startForeground(48563, createNotification())

        if (!audioGuideSettings.isActive) {
            audioGuideSettings.isActive = true
        }
    }

    private fun stopAudioGuide() {
        audioGuideManager.stop()

        // Removes every observer registered with this service as owner, not only the manager.
        SteadyLocationLiveData.getInstance(this).removeObservers(this)

        NotificationManagerCompat.from(this).cancel(48563)

        stopForeground(true)
        stopSelf()

        if (audioGuideSettings.isActive) {
            audioGuideSettings.isActive = false
        }
    }

    fun addListener(listener: AudioGuideManager.PlayerListener) {
        audioGuideManager.addListener(listener)
    }

    fun removeListener(listener: AudioGuideManager.PlayerListener) {
        audioGuideManager.removeListener(listener)
    }

    //region Notification
    private fun createNotification(): Notification {
        // Tapping the notification opens the intent IntentFactory builds for "search"; the Stop
        // action uses the same service intent and request code as buildStopAction, so both resolve
        // to the same PendingIntent.
        val statusEnabled = getString(R.string.audio_guide_status_enabled)

        return NotificationCompat.Builder(this, getString(R.string.notification_channel_audioguide_id))
            .setSmallIcon(R.drawable.ic_headphones_black_16dp)
            .setContentTitle(getString(R.string.audio_guide))
            .setContentIntent(PendingIntent.getActivity(this, 0, IntentFactory.createIntent(this, "search"), PendingIntent.FLAG_UPDATE_CURRENT))
            .setContentText(statusEnabled)
            .addAction(
                R.drawable.ic_notification_stop,
                getText(R.string.stop),
                PendingIntent.getService(
                    this,
                    0,
                    Intent(this, AudioGuideService::class.java).apply { action = "action_audio_guide_stop" },
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
    }
    //endregion

    inner class LocalBinder : Binder() {
        fun getService(): AudioGuideService {
            return this@AudioGuideService
        }
    }

    companion object {
        /**
         * Used by the player notification; a tap reaches onStartCommand as the stop action, which
         * ends the guide and the service.
         */
        fun buildStopAction(context: Context, icon: Int, title: String): NotificationCompat.Action {
            val intent = Intent(context, AudioGuideService::class.java)
            intent.action = "action_audio_guide_stop"
            val stopIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(icon, title, stopIntent)
        }
    }
}
