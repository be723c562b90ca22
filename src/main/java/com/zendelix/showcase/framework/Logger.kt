/*
 * Writes app log lines through android.util.Log at info, debug, warn and error level, and each
 * method logs a null message as empty text.
 */
package com.zendelix.showcase.framework

import android.util.Log

/**
 * The app's logging, by tag and message, through android.util.Log.
 */
object Logger {
    @JvmStatic
    fun log(tag: String, message: String?) {
        Log.i(tag, message.orEmpty())
    }

    @JvmStatic
    fun debug(tag: String, message: String?) {
        Log.d(tag, message.orEmpty())
    }

    @JvmStatic
    fun warn(tag: String, message: String?) {
        Log.w(tag, message.orEmpty())
    }

    @JvmStatic
    fun w(tag: String, message: String?) = warn(tag, message)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String?, throwable: Throwable? = null) {
        Log.e(tag, message.orEmpty(), throwable)
    }
}
