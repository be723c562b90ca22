package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.showcase.framework.membership.toBoundingBox
import com.zendelix.showcase.livecontent.FeedItem
import com.zendelix.showcase.livecontent.OfflineMapsContent
import com.zendelix.showcase.livedata.CompassLiveData
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.map.icon.MapContent
import com.zendelix.showcase.map.layers.MapSelector

class MapViewModel(application: android.app.Application) : AndroidViewModel(application) {
  /** Map content livedata  */
  private var mapData: MapContentLiveData? = null

  /** User layers livedata */
  private var layerData: UserMapLiveData? = null

  /** Compass feed livedata */
  private var feedData: CompassLiveData? = null

  /**
   * Returns the map state provider. Registers a new listener,
   * if no previous listener exists.
   */
  val mapContent: LiveData<MapContent>
    get() {
      // Registers the shared map content only on first access; later reads return the same
      // instance.
      if (mapData != null) {
        return mapData!!
      }
      val livedata =
        MapContentLiveData.getInstance(getApplication<Application>())
      livedata.register()
      mapData = livedata
      return mapData!!
    }

  /**
   * Returns the map layer selection. Registers a
   * new listener, if no previous listener exists.
   */
  val mapSelector: LiveData<MapSelector>
    get() {
      if (layerData != null) {
        return layerData!!
      }
      // A new user map instance comes from the factory and is registered once on first access.
      val livedata: UserMapLiveData =
        UserMapLiveData.factory
          .create(getApplication<Application>())
      livedata.register()
      layerData = livedata
      return layerData!!
    }

  /**
   * Returns the compass feed.
   */
  val feedItems: LiveData<FeedItem>
    get() {
      if (feedData != null) {
        return feedData!!
      }
      // Unlike the other sources, the compass feed is never registered here, and onCleared leaves
      // it alone.
      val livedata =
        CompassLiveData.getInstance(getApplication<Application>())
      feedData = livedata
      return feedData!!
    }

  /**
   * Returns currently available map markers.
   */
  val mapMarkers: List<OfflineMapsContent.MapMarker>
    get() = if (mapData != null && mapData!!.offlineMapItems != null) {
      mapData!!.offlineMapItems!!
    } else emptyList()

  /**
   * Reloads the map.
   */
  fun refreshMap() {
    if (mapData != null) {
      mapData!!.refresh()
    }
  }

  /**
   * Reloads the layers.
   */
  fun refreshLayers() {
    if (layerData != null) {
      layerData!!.refresh()
    }
  }

  /**
   * Updates the map content bounds based on given viewport.
   *
   * @param bounds map viewport
   */
  fun updateBounds(z: Double, bounds: LatLngBounds) {
    if (mapData != null) {
      mapData!!.updateViewport(z, bounds.toBoundingBox())
    }
  }

  /**
   * The compass feed is not unregistered because it was never registered here.
   */
  override fun onCleared() {
    super.onCleared()
    if (mapData != null) {
      mapData!!.unregister()
    }
    if (layerData != null) {
      layerData!!.unregister()
    }
  }
}
