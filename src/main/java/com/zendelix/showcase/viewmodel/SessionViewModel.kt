/*
 * Manages session-wide work: automatic login, logout with a local data reset, and keeping the
 * offline maps live data active when offline support is enabled. startAutoLogin runs at most once
 * per instance. A failed login triggers logout; otherwise, a change in the system language since
 * the last stored value clears all data and then stores the new language. logout raises a busy
 * flag through loggingOutLiveData, resets repositories, recent searches and offline mode after the
 * SDK logout, then lowers the flag. A version change crossing a fixed version code also forces
 * logout.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.UtilModule
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.livecontent.OfflineMapsContent
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.offline.OfflineModeSettings
import com.zendelix.showcase.search.RecentSearches
import com.zendelix.showcase.settings.VersionState
import com.zendelix.showcase.settings.VersionUpdate

class SessionViewModel(application: android.app.Application) : AndroidViewModel(application) {
  private val sdk: OAX = OAX(application)
  /**
   * True from the start of logout until its final callback; it is set to false at construction so
   * observers start from a defined value.
   */
  private val loggingOut: MutableLiveData<Boolean> = MutableLiveData()
  private val offlineObserver: Observer<OfflineMapsContent> = OfflineObserver()
  /**
   * Blocks repeated auto-login for the lifetime of this view model, even when the first attempt
   * failed.
   */
  private var autoLoginStarted = false

  /**
   * Remembers the system language last seen; on first use it stores the current one, so a fresh
   * install never counts as a language change.
   */
  private class DeviceLanguageStore(context: Context) {

    private val prefs: SharedPreferences =
      context.getSharedPreferences(DEVICE_LANGUAGE_SETTINGS, Context.MODE_PRIVATE)

    val systemLanguage = context.getString(R.string.app__system_language_code)

    init {
      if (!prefs.contains(DEVICE_LANGUAGE)) {
        setDeviceLanguage(systemLanguage)
      }
    }
    /**
     * A missing or null stored value falls back to the current system language, which also reads
     * as no change.
     */
    val deviceLanguage: String
      get() = prefs.getString(DEVICE_LANGUAGE, systemLanguage) ?: systemLanguage

    fun setDeviceLanguage(newLanguage: String) {
      prefs.edit().putString(DEVICE_LANGUAGE, newLanguage).apply()
    }

    companion object {
      private const val DEVICE_LANGUAGE_SETTINGS = "device_language_settings"
      private const val DEVICE_LANGUAGE = "device_language"
    }
  }

  val loggingOutLiveData: LiveData<Boolean>
    get() = loggingOut

  init {
    loggingOut.value = false
    if (application.resources.getBoolean(R.bool.offline__enabled)) {
      OfflineMapsLiveData.getInstance(application).apply {
        register()
        observeForever(offlineObserver)
      }
    }
  }

  fun onVersionChanged(versionEvent: VersionState) {
    if (isVersionUpgrade(versionEvent)) {
      logout()
    }
  }

  @Suppress("MagicNumber")
  private fun isVersionUpgrade(versionEvent: VersionState): Boolean {
    // Only an update whose previous code is at or below 849126 and whose new code is above it
    // counts. For example, 849126 to 849200 logs out, 849127 to 849200 does not, and any other
    // VersionState never does.
    return when (versionEvent) {
      is VersionUpdate -> {
        versionEvent.previousVersionCode <= 849126 &&
          versionEvent.newVersionCode > 849126

      }
      else -> false
    }
  }

  /**
   * A null result counts as success, so auto-login then goes on to the language check.
   */
  private fun isLoginFailed(result: LoginResult?): Boolean {
    return result != null &&
      (result.type == LoginResult.Type.FAIL
        || result.type == LoginResult.Type.WRONG_USERNAME
        || result.type == LoginResult.Type.WRONG_PASSWORD
        || result.type == LoginResult.Type.INVALID_TOKEN)
  }

  /**
   * Check for device language change;
   *   all data is cleared if it changes
   */
  private fun hasLanguageChanged(): Boolean {
    // The store is rebuilt on each call so it reads the current preferences; for example, a stored
    // "de" with system "en" returns true.
    val languageStore = DeviceLanguageStore(getApplication())
    return languageStore.deviceLanguage != languageStore.systemLanguage
  }

  fun startAutoLogin() {
    if (!autoLoginStarted) {
      autoLoginStarted = true
      sdk.communityX().user().autoLogin()
        .async(object: ResultListener<LoginResult?> {
          override fun onResult(result:LoginResult?) {
            if (isLoginFailed(result)) {
              logout()
            } else if (hasLanguageChanged()) {
              // The wipe runs as an SDK block, and the new language is stored only in its
              // completion callback; if that callback never runs, the next check still sees the
              // change and wipes again.
              sdk.util()
                .block(Runnable { CacheResetViewModel.clearAllData(getApplication()) })
                .async(object : ResultListener<Void?> {
                  override fun onResult(result:Void?) {
                    // Update device language property to avoid unnecessary data reset next time we check for language change
                    val languageStore = DeviceLanguageStore(getApplication())
                    languageStore.setDeviceLanguage(languageStore.systemLanguage)
                  }
                })
            }
          }
        })
    }
  }

  fun logout() {
    loggingOut.value = true
    // The cleanup block runs once the SDK logout result is available and passes that result
    // through unchanged; the busy flag is lowered in the final callback whatever the result.
    sdk.util().after(sdk.communityX().user().logout(), object: UtilModule.Block<LogoutResult, LogoutResult?> {
      override fun process(result:LogoutResult): LogoutResult? {

        RepositoryManager.instance(getApplication()).safeReset()

        // Clear recent searches
        RecentSearches.getInstance(getApplication()).clearHistory()

        // Reset offline mode
        val offlineSerial = OfflineModeSettings(getApplication())
        offlineSerial.isOfflineMode = false

        return result
      }
    }).async(object: ResultListener<LogoutResult?> {
      override fun onResult(result:LogoutResult?) {
        loggingOut.value = false
      }
    })
  }

  override fun onCleared() {
    super.onCleared()
    sdk.cancel()
    // The flag is read again here so that teardown mirrors the registration and observer added in
    // init.
    if (getApplication<Application>().resources.getBoolean(R.bool.offline__enabled)) {
      val instance: OfflineMapsLiveData =
        OfflineMapsLiveData.getInstance(getApplication<Application>())
      instance.removeObserver(offlineObserver)
      instance.unregister()
    }
  }

  private class OfflineObserver : Observer<OfflineMapsContent> {
    override fun onChanged(t: OfflineMapsContent) {
      onOfflineState(t)
    }

    fun onOfflineState(content: OfflineMapsContent?) {
      // Offline state changes are only observed to keep the live data active
    }
  }
}
