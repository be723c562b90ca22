/*
 * Looks up app resources by name and type in the app's own package, and builds or recognizes
 * android.resource URIs. getIdentifier returns 0 when nothing matches, and the lookups here treat
 * 0 as absent.
 */
package com.zendelix.showcase.framework

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.zendelix.sdk.ResultListener

object ResourceUtils {

    @JvmStatic
    fun hasResource(context: Context, resourceName: String?, type: String?): Boolean {
        return getResourceId(context, resourceName, type) != 0
    }

    @JvmStatic
    fun getResourceId(context: Context, resourceName: String?, type: String?): Int {
        return context.resources.getIdentifier(resourceName, type, context.packageName)
    }

    @JvmStatic
    fun getResourceUri(context: Context, resId: Int): String {
        return Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$resId").toString()
    }

    @JvmStatic
    fun isResourceUri(uri: String?): Boolean {
        return uri != null && uri.startsWith("${ContentResolver.SCHEME_ANDROID_RESOURCE}://")
    }

    @JvmStatic
    fun loadStringResource(context: Context, resourceName: String?, callback: ResultListener<String>): Boolean {
        val resId = getResourceId(context, resourceName, "string")
        // The callback runs synchronously and only when the string exists; otherwise false is
        // returned and the callback is never called.
        if (resId != 0) {
            callback.onResult(context.resources.getString(resId))
            return true
        }
        return false
    }
}
