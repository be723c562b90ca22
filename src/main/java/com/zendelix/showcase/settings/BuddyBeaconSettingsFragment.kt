/*
 * Shows a settings screen for the BuddyBeacon feature, with a sending-interval list and a
 * location-history privacy list. The interval list is built at once from a resource array and
 * saved through BuddyBeaconPreferences. The privacy list is rebuilt whenever the observed current
 * user arrives. Changing the privacy choice rebuilds the user's account settings and passes the
 * new user to the view model's updateUser. A null user instead switches the inherited loading view
 * to an error state with a reload action.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.ListPreference.SimpleSummaryProvider
import com.zendelix.format.FormattedText as ResourceText
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.BuddyBeacon
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.viewmodel.EditCurrentUserViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState

/**
 * A preference fragment, which allows the user to set the BuddyBeacon preferences
 */
class BuddyBeaconSettingsFragment : LoadingPreferenceFragment(), Observer<Any?> {

  private lateinit var viewModel: EditCurrentUserViewModel

  private var locationHistoryPreference: ListPreference? = null

  /**
   * Current User
   */
  private var user: User? = null

  // Update UI
  override fun onChanged(any: Any?) {
    // The observed LiveData delivers the current user or null, and showUser treats null as a
    // failed load.
    showUser(any as User?)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // ViewModelProvider(this) scopes the view model to this fragment, so it outlives configuration
    // changes.
    viewModel = ViewModelProvider(this).get(EditCurrentUserViewModel::class.java)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Loading state
    setLoading(true)

    // The owner is the view-bound one from LoadingPreferenceFragment, which is destroyed and
    // replaced in onDestroyView, so this observation ends with the view and is made again for the
    // next one.
    viewModel.getUser().observe(lifecycleOwner, this)

    // Setup send frequencies
    setupSendingIntervalPreference()
  }

  private fun setupSendingIntervalPreference() {
    val context = this.context
    val sendingIntervalPreference = ListPreference(context)
    sendingIntervalPreference.key = this.getString(R.string.preference_key_buddy_beacon_sending_interval)
    preferenceScreen.addPreference(sendingIntervalPreference)

    sendingIntervalPreference.isPersistent = true
    sendingIntervalPreference.setTitle(this.getString(R.string.buddybeacon_settings_send))
    sendingIntervalPreference.setSummary(this.getString(R.string.buddybeacon_settings_send))

    val isSecondsEnabled = OAApplication.getConfiguration(sendingIntervalPreference.context)
    val sendingIntervals = this.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)

    // Each stored value is a number of seconds: below 60 it becomes a seconds label only when the
    // configuration enables seconds, otherwise it is dropped; from 60 up it becomes a minutes
    // label by integer division, e.g. "120" gives 2 minutes and "90" gives 1 minute.
    sendingIntervalPreference.entries = sendingIntervals.mapNotNull { item ->
      // transform the value in seconds into string
      if (item.toInt() < 60) {
        if (isSecondsEnabled != null && isSecondsEnabled.isSecondsEnabled()) {
          ResourceText.ofQuantity(requireContext(), R.plurals.second_quantity, item.toInt()).text
        } else {
          // hide
          null
        }
      } else {
        ResourceText.ofQuantity(requireContext(), R.plurals.minute_quantity, item.toInt() / 60).text
      }
    }.toTypedArray()

    // The values kept are the ones that got an entry above, so entries and values stay in step.
    sendingIntervalPreference.entryValues = sendingIntervals.filter { value ->
      ((isSecondsEnabled != null && isSecondsEnabled.isSecondsEnabled()) || value.toInt() >= 60)
    }.toTypedArray()

    // Returns null when no interval has been stored yet.
    var sendingInterval =
      BuddyBeaconPreferences(sendingIntervalPreference.context).sendingIntervalString
    if (sendingInterval == null) {
      // Default to the third configured interval
      sendingInterval = this.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[2]
    }

    // SimpleSummaryProvider shows the entry matching this value as the summary, so the value must
    // be among entryValues to get a readable label.
    sendingIntervalPreference.value = sendingInterval
    sendingIntervalPreference.summaryProvider = SimpleSummaryProvider.getInstance()

    sendingIntervalPreference.isEnabled = false
    // Returning true lets the preference store the value under its own key as well, since it is
    // persistent.
    sendingIntervalPreference.setOnPreferenceChangeListener { _, newValue ->
      BuddyBeaconPreferences(sendingIntervalPreference.context).sendingIntervalString = newValue.toString()
      true
    }
  }

  /**
   * Non-null users end loading and get a fresh privacy preference; null shows the error state,
   * where the reload button asks the view model to load again.
   */
  fun showUser(user: User?) {
    if (user != null) {
      // UI
      setLoading(false)

      // Set user
      this.user = user

      // Privacy settings
      if (locationHistoryPreference != null) {
        // The old privacy preference is removed first, so repeated user updates never stack up
        // copies on the screen.
        preferenceScreen.removePreference(locationHistoryPreference)
        locationHistoryPreference = null
      }
      setupLocationHistoryPreference(requireContext(), this.user?.accountSettings)
    } else {
      // Setup reload option
      loadingView?.also {
        // Try again
        it.state = LoadingState.ERRONEOUS
        it.message = this.getString(R.string.action_try_reload)
        it.setOnReloadClickListener { viewModel.reload() }
      }
    }
  }

  /**
   * Adds nothing when the account settings or their buddyBeacon part are null, leaving
   * locationHistoryPreference null.
   */
  private fun setupLocationHistoryPreference(context: Context, accountSettings: AccountSettings?) {
    if (accountSettings == null) return

    // Exists buddy beacon settings?
    val buddyBeaconSettings = accountSettings.buddyBeacon
    if (buddyBeaconSettings != null) {
      locationHistoryPreference = ListPreference(context)
      preferenceScreen.addPreference(locationHistoryPreference)
      locationHistoryPreference?.also {
        it.key = "LocationHistory"
        it.setTitle(this.getString(R.string.buddybeacon_privacy_heading))
        it.setSummary(this.getString(R.string.buddybeacon_privacy_heading))
        // Entries and entryValues are both built from values() in the same order, so the label at
        // index i belongs to the raw value at index i.
        it.entries = BuddyBeacon.LocationHistory.values().map { entry ->
          when (entry) {
            BuddyBeacon.LocationHistory.ALWAYS_VISIBLE -> getString(R.string.buddybeacon_privacy_always)
            BuddyBeacon.LocationHistory.NEVER_VISIBLE -> getString(R.string.buddybeacon_privacy_never)
            BuddyBeacon.LocationHistory.VISIBLE_WHILST_SENDING -> getString(R.string.buddybeacon_privacy_when_sending)
          }
        }.toTypedArray()
        it.entryValues = BuddyBeacon.LocationHistory.values().map { entry -> entry.mRawValue }.toTypedArray()
        // A user with no stored choice is shown as VISIBLE_WHILST_SENDING.
        it.value = buddyBeaconSettings.locationHistory?.mRawValue
          ?: BuddyBeacon.LocationHistory.VISIBLE_WHILST_SENDING.mRawValue
        it.summaryProvider = SimpleSummaryProvider.getInstance()
        it.isEnabled = false
      }

      // Maps the chosen raw value back to its enum constant, or null if none matches. It then
      // rebuilds buddyBeacon inside the account settings captured when the list was built, and
      // those inside the current user. Nothing is sent while no user is held.
      locationHistoryPreference?.setOnPreferenceChangeListener { _, newValue ->
        // Set new value
        val updatedBuddyBeaconSettings = buddyBeaconSettings.newBuilder()
          .locationHistory(BuddyBeacon.LocationHistory.values().firstOrNull { it.mRawValue == newValue })
          .build()

        // Publish changes
        val updatedUser = user?.newBuilder()
          ?.accountSettings(
            accountSettings.newBuilder()
              .buddyBeacon(updatedBuddyBeaconSettings)
              .build()
          )?.build()
        if (updatedUser != null) {
          viewModel.updateUser(updatedUser)
        }
        true
      }
    }
  }

}
