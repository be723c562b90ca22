package com.zendelix.showcase.offline

import java.io.Serializable

/**
 * The state of a running offline download (a map area or an OOI), as SaveOfflineService reports it
 * in its notification and broadcasts (extra "download_state").
 *
 * @param offlineMapId the id of the offline map in the user's account (null for an OOI without one)
 * @param regionId the id of the Mapbox offline region on this device (the local offline map id), -1 before it exists
 * @param ooiId the downloaded OOI (type [OfflineMapDownloadTask.DownloadType.OOI])
 * @param progress 0..100, negative while unknown
 */
data class DownloadState(
    val type: OfflineMapDownloadTask.DownloadType,
    val offlineMapId: String?,
    val regionId: Long,
    val ooiId: String?,
    val title: String,
    val description: String?,
    val summary: String,
    val progress: Int
) : Serializable
