/*
 * Holds two self-registering live data sources for one screen: the detailed record of an object of
 * interest and a buddy beacon message. Each load method reuses its current source while that
 * source is registered and still matches the requested ids. Otherwise it unregisters the old
 * source and registers a fresh one. clearObservers detaches a lifecycle owner's observers and
 * unregisters whichever source no longer matches the given snippet, and onCleared unregisters
 * both.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BuddyBeaconLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData

class BuddyBeaconViewModel(application: Application) : AndroidViewModel(application) {

  /**
   * Null until the first loadOoiDetail call; after that it is replaced on an id change but never
   * set back to null.
   */
  private var ooiDetail: OoiDetailLiveData? = null
  private var beaconMessage: BuddyBeaconLiveData? = null

  /**
   * The type is only passed to a new source, so a call with the same id and a different type
   * returns the existing source.
   */
  fun loadOoiDetail(id: String, type: OoiType?): LiveData<OoiDetailed> {
    // Don't reload if nothing has changed
    if (ooiDetail?.isRegistered == true && ooiDetail?.ooiId == id) {
      return ooiDetail!!
    }
    // Unregister old
    ooiDetail?.unregister()
    // Load new data
    ooiDetail = OoiDetailLiveData(getApplication(), id, type).apply {
      register()
    }

    return ooiDetail!!
  }

  fun loadBeaconMessage(beaconId: String, buddyId: String): LiveData<BuddyBeaconMessage?> {
    // Don't reload if nothing has changed
    if (beaconMessage?.isRegistered == true &&
      beaconMessage?.beaconId == beaconId && beaconMessage?.buddyId == buddyId) {
      return beaconMessage!!
    }
    // Unregister old
    beaconMessage?.unregister()
    // Load new data
    beaconMessage = BuddyBeaconLiveData(getApplication(), beaconId, buddyId).apply {
      register()
    }

    return beaconMessage!!
  }

  override fun onCleared() {
    super.onCleared()
    ooiDetail?.unregister()
    beaconMessage?.unregister()
  }

  fun clearObservers(
    lifecycleOwner: LifecycleOwner,
    snippet: OoiSnippet?
  ) {
    ooiDetail?.removeObservers(lifecycleOwner)
    beaconMessage?.removeObservers(lifecycleOwner)

    // A null snippet unregisters both sources; a snippet whose id matches keeps the detail source
    // alive for the next load.
    val keepOoiDetail = snippet != null &&
      snippet.id == ooiDetail?.ooiId
    if (!keepOoiDetail) {
      ooiDetail?.unregister()
    }
    // Both ids come out null unless the snippet is an OtherSnippet carrying
    // BuddyBeaconSnippetData, so any other snippet fails the beacon comparison below for a source
    // built from real ids.
    val beaconId = (snippet as? OtherSnippet)
      ?.data
      .let { it as? BuddyBeaconSnippetData }
      ?.buddyBeacon
      ?.id
    val buddyId = (snippet as? OtherSnippet)
      ?.data
      .let { it as? BuddyBeaconSnippetData }
      ?.buddyBeacon
      ?.message
      ?.buddy
      ?.id
    val keepBeaconMessage = snippet != null
      && beaconMessage?.beaconId == beaconId && beaconMessage?.buddyId == buddyId
    if (!keepBeaconMessage) {
      beaconMessage?.unregister()
    }
  }
}
