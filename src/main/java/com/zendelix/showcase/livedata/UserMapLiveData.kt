/*
 * Builds a MapSelector from the current user profile and the map configuration, and rebuilds it as
 * either changes. The profile source decides whether to load, force-reload or skip the
 * configuration by comparing the membership level with the last level saved in shared preferences.
 * The configuration source wraps a non-null result in a MapSelector and updates offline maps,
 * saving the new level once that finishes. A null configuration schedules a reload on the main
 * looper. Instances come only from the factory companion, because the constructor is private.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.ArgLazy
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.map.layers.MapSelector
import com.zendelix.showcase.offline.OfflineMapResultCallback

/**
 * A [LiveData] implementation that provides a [MapSelector] around the logged-in user.
 *
 */
class UserMapLiveData private constructor(application: Application) :
    CompositeLiveData<MapSelector>(application) {

    private val userProfileLiveData = UserProfileLiveData.getInstance(application)

    private val mapConfigurationLiveData = MapConfigurationLiveData(application)

    private val settings = UserCacheSettings(application)

    /**
     * Used only for delayed retries. It is cleared whenever a configuration arrives or a new retry
     * is scheduled, so at most one retry is pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Must be set before any load or reload, because both loader methods and the configuration
     * observer throw IllegalStateException while it is false.
     */
    private var userLoaded: Boolean = false
    /**
     * Counts short retries and is never reset here, so after 10 of them every retry uses the long
     * delay.
     */
    private var retryCount: Int = 0

    fun clearSettings() {
        settings.clear()
    }

    init {
        addSource(userProfileLiveData) { user ->
            val userLevel = user?.membership?.level ?: -1
            Logger.debug("UserMapsLiveData", "UserLiveData callback: userLevel:$userLevel")

            val lastKnownUserLevel = settings.userProLevel

            val oaApplication = OAApplication.getDeveloperSettings(application)

            // Branch order: a level change or a developer-forced reload bypasses the cache. Only
            // the first callback with an unchanged level uses load with its stale-tolerant
            // defaults, and later unchanged callbacks do nothing.
            if (lastKnownUserLevel != userLevel) {
                Logger.debug("UserMapsLiveData", "UserLiveData callback: userLevelChanged: currentUserLevel:$userLevel, lastKnownUserLevel=$lastKnownUserLevel")

                userLoaded = true

                mapConfigurationLiveData.reload(userLevel)
            } else if (oaApplication != null && oaApplication.isMapConfigurationReloadForced()) {
                Logger.debug("UserMapsLiveData", "UserLiveData callback: Force reload via developer settings with user level:$userLevel")

                userLoaded = true

                mapConfigurationLiveData.reload(userLevel)
            } else if (!userLoaded) {
                Logger.debug("UserMapsLiveData", "UserLiveData callback: !userLoaded")

                userLoaded = true

                mapConfigurationLiveData.load(userProLevel = userLevel)
            }
        }
        addSource(mapConfigurationLiveData) { mapConfiguration ->
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Logger.debug("UserMapsLiveData", "Configuration callback")

            if (mapConfiguration != null) {
                // Cancels any pending retry now that a usable configuration has arrived.
                handler.removeCallbacksAndMessages(null)

                Logger.debug("UserMapsLiveData", "Configuration callback: userLoaded and configuration!=nil")

                val mapSelector = MapSelector(userProfileLiveData.value, mapConfiguration)
                value = mapSelector

                // The saved level changes only in the offline-maps callback below. Until then,
                // each profile callback still sees a level change and reloads.
                val lastKnownUserLevel = settings.userProLevel
                val currentUserLevel = userProfileLiveData.value?.membership?.level ?: -1

                OfflineMapResultCallback.updateOfflineMaps(
                    application,
                    mapSelector,
                    lastKnownUserLevel,
                    currentUserLevel,
                    object : ResultListener<Void?> {
                        override fun onResult(result: Void?) {
                            if (lastKnownUserLevel != currentUserLevel) {
                                settings.userProLevel = currentUserLevel
                                Logger.debug("MapConfigurationLiveData", "async-callback: userLevelChanged: currentUserLevel:$currentUserLevel, lastKnownUserLevel=$lastKnownUserLevel")
                            }
                        }
                    }
                )
            } else {
                Logger.error(
                    "UserMapsLiveData",
                    "Configuration callback: failed to load mapConfiguration: nil"
                )

                // Worked values: online with retryCount 3 gives a 5000 ms delay and retryCount 4.
                // Offline, or online with retryCount already 10, gives 15000 ms.
                var delay = 15000L

                if (ConnectivityUtils.isNetworkAvailable(application) && retryCount < 10) {
                    retryCount += 1
                    delay = 5000L
                }

                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    // The level is read when the retry runs, not when it is scheduled, so a
                    // profile change in between is used.
                    val userLevel = userProfileLiveData.value?.membership?.level ?: -1
                    mapConfigurationLiveData.reload(userLevel)
                }, delay)
            }
        }
    }

    /**
     * A [LiveData] implementation that loads the [MapConfiguration].
     */
    private inner class MapConfigurationLiveData(
        private val application: Application
    ) : MutableLiveData<MapConfiguration?>() {

        /**
         * The default allows a stale cached configuration up to maxStale 60 * 60 * 24 with
         * UPDATE_BACKGROUND. userProLevel is only logged and does not affect the request.
         */
        fun load(
            cachingOptions: CachingOptions = CachingOptions.builder()
                .maxStale(60 * 60 * 24)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build(),
            userProLevel: Int
        ) {
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Logger.debug("MapConfigurationLiveData", "loadConfiguration: userProLevel?$userProLevel")

            oaxClient.cancel()
            oaxClient.projectX().mapConfiguration(cachingOptions)
                .async(object : ResultListener<MapConfiguration?> {
                    override fun onResult(config: MapConfiguration?) {
                        Logger.debug(
                            "MapConfigurationLiveData",
                            "loadConfiguration async-callback: userProLevel?$userProLevel, config!=null?${config != null}"
                        )

                        // A null result leaves the previous selector in place, but the value is
                        // still set, which triggers the retry path in the outer observer.
                        value = config
                    }
                })
        }

        /**
         * Forces a fresh fetch by replacing the defaults with maxStale -1 and policy UPDATE.
         */
        fun reload(userProLevel: Int) {
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Logger.debug("MapConfigurationLiveData", "reloadConfiguration: userProLevel $userProLevel")
            load(
                cachingOptions = CachingOptions.builder()
                    .maxStale(-1)
                    .policy(CachingOptions.Policy.UPDATE)
                    .build(),
                userProLevel = userProLevel
            )
        }
    }

    /**
     * Holds the last membership level for which offline maps finished updating. Int.MIN_VALUE
     * means nothing is stored.
     */
    private class UserCacheSettings(context: Context) {

        private val preferences = context.getSharedPreferences(FILENAME_SHARED_PREFERENCES, 0)

        var userProLevel: Int
            get() = preferences.getInt(KEY_USER_PRO_LEVEL, Int.MIN_VALUE)
            set(level) {
                // apply() queues the write without waiting, so a crash right after may lose it.
                preferences.edit().putInt(KEY_USER_PRO_LEVEL, level).apply()
            }

        /**
         * After clearing, the next profile callback reads Int.MIN_VALUE and takes the reload
         * branch.
         */
        fun clear() {
            preferences.edit().clear().apply()
        }

        companion object {
            private const val FILENAME_SHARED_PREFERENCES = "user_cache_settings"
            private const val KEY_USER_PRO_LEVEL = "user_pro_level"
        }
    }

    companion object factory : ArgLazy<UserMapLiveData, Application>(::UserMapLiveData)
}
