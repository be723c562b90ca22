/*
 * Texts wait in a queue until the engine reports success. The engine then switches to the default
 * locale and speaks the queue, and later texts are spoken at once. initialize must run before
 * anything is spoken, and shutdown resets everything so that initialize can build a new engine.
 */
package com.zendelix.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Speaks navigation texts one after the other with the device's text-to-speech engine. Texts
 * given before the engine is ready are spoken once it is.
 */
class TTS(private val context: Context) {
    private var engine: TextToSpeech? = null
    private var ready = false
    private val pending = mutableListOf<String>()

    fun initialize() {
        if (engine != null) return
        // The callback can run after initialize returns, so speak keeps queueing until ready is
        // set.
        engine = TextToSpeech(context.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (!ready) {
                Log.e(TTS::class.java.name, "Text-to-speech is not available ($status)")
                return@TextToSpeech
            }
            engine?.language = Locale.getDefault()
            pending.forEach { say(it) }
            pending.clear()
        }
    }

    fun speak(@StringRes text: Int) = speak(context.getString(text))

    fun speak(text: String?) {
        // Null, empty and whitespace-only texts are dropped before they reach the queue.
        if (text.isNullOrBlank()) return
        if (ready) say(text) else pending.add(text)
    }

    fun shutdown() {
        engine?.shutdown()
        engine = null
        ready = false
        pending.clear()
    }

    private fun say(text: String) {
        // QUEUE_ADD appends after earlier texts instead of interrupting them, and the utterance id
        // is the text's hash, so equal texts share an id.
        engine?.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
    }
}
