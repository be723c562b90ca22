package com.zendelix.showcase.framework

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Huawei's system manager stops background apps (the track recorder) unless the user protects
 * them; these helpers find that settings page.
 */
object HuaweiUtils {

    private val PROTECTED_APPS = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")

    @JvmStatic
    fun isHuaweiManufacturer(): Boolean = Build.MANUFACTURER.equals("huawei", ignoreCase = true)

    /** A Huawei device whose system manager has the protected-apps page. */
    @JvmStatic
    fun isHuaweiDevice(context: Context): Boolean = isHuaweiManufacturer() && getHuaweiSettingsIntent(context) != null

    /** The protected-apps page, or null when the device has none. */
    @JvmStatic
    fun getHuaweiSettingsIntent(context: Context): Intent? =
        Intent().setComponent(PROTECTED_APPS).takeIf { it.resolveActivity(context.packageManager) != null }

    @JvmStatic
    fun createIntent(context: Context): Intent? = getHuaweiSettingsIntent(context)
}

/** The name the knowledge pages use for the same helper. */
typealias HuaweiSettingsIntents = HuaweiUtils
