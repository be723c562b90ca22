/*
 * Reports the phone's unit system and navigation text-to-speech flag as JSON, and applies a TTS
 * toggle sent from the watch. The settings object is created on first use. At that point a
 * preference listener is registered, and it calls notifySenderChanged on every preference change.
 */
package com.zendelix.showcase.wear.model

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.formatting.FormatterFactory
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import com.zendelix.units.UnitSystem
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import org.json.JSONException
import org.json.JSONObject

class TtsConfigModel : WearModel("phone_settings"), SharedPreferences.OnSharedPreferenceChangeListener {

    private var settings: TrackRecorderSettings? = null

    override fun serialize(context: Context): ByteArray? {
        val settings = getSettings(context)
        try {
            val json = JSONObject()
            json.put("modelId", key)
            json.put("imperial_units", FormatterFactory.create(context).unitSystem == UnitSystem.IMPERIAL)
            // The TTS flag is encoded as the string "1" or "0", not as a JSON boolean.
            json.put("tts", if (settings.isNavigationTtsEnabled) "1" else "0")
            return json.toString().toByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    fun handleSettingsRequest(requestedDataPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        val unmodifiedPayloadData = StringPayload(requestedDataPackage.payload);
        // Any payload other than exactly "1" disables TTS.
        val enabled = unmodifiedPayloadData.getString() == "1"
        getSettings(context).setNavigationTtsEnabled(enabled)
        // The reply echoes the flag that was just applied, using the same "1"/"0" encoding.
        requestHandler.sendResponse(requestedDataPackage, StringPayload(if (!enabled) "0" else "1"))
    }


    /**
     * The listener is registered only once, because later calls return the cached settings.
     */
    private fun getSettings(context: Context): TrackRecorderSettings {
        val cachedSettings = settings
        if (cachedSettings == null) {
            val trackRecorderSettings = TrackRecorderSettings(context)
            this.settings = trackRecorderSettings
            TrackRecorderSettings.registerListener(context, this)
            return trackRecorderSettings
        } else {
            return cachedSettings
        }
    }

    /**
     * Fires for every changed key, not only TTS or unit settings.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        notifySenderChanged()
    }

    companion object {
    }
}
