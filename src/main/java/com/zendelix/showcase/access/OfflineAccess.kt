package com.zendelix.showcase.access

import android.app.Application
import android.content.Context
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.user.UserFeatureGate

/** Whether the user already known to the app may save maps offline (pro, or the offline-storage feature). */
object OfflineAccess {

    @JvmStatic
    fun isGranted(context: Context): Boolean {
        val application = context.applicationContext as? Application ?: return false
        return UserFeatureGate.hasOfflineStorage(UserProfileLiveData.getInstance(application).value)
    }
}
