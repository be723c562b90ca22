/*
 * Builds a navigation debug report from a map snapshot and shares the resulting files. Once a map
 * interaction arrives, it asks for a snapshot. The snapshot callback hands the route course and
 * bitmap to NavigationUtils.sendDebugReport. That call's file list is then shared through
 * IntentFactory. Each step stops on null input or a detached fragment.
 */
package com.zendelix.showcase.modules

import android.graphics.Bitmap

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.map.MapBoxFragment

import java.io.File

internal class NavigationDebugReportListener(private val course: RouteCourse, private val menuListener: ToolbarMenuListener) : ResultListener<MapBoxFragment.MapInteraction> {

    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        mapInteraction ?: return
        sendNavigationReport(mapInteraction)
    }

    fun sendNavigationReport(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.takeSnapshot(object : MapboxMap.SnapshotReadyCallback {
            override fun onSnapshotReady(snapshot: Bitmap) {
                // The context is fetched inside the callback rather than captured earlier;
                // the report is skipped if the fragment is detached by then.
                val context = menuListener.fragment.context ?: return
                // The bitmap goes into the report together with the course this listener was built
                // with, and the result comes back asynchronously as a list of files.
                NavigationUtils.sendDebugReport(context, course, snapshot, object : ResultListener<List<File>> {
                    override fun onResult(files: List<File>?) {
                        files ?: return
                        showDebugFiles(files)
                    }

                    fun showDebugFiles(files: List<File>) {
                        // The context is read again here because the fragment may have detached
                        // while the report was built. If it has, the share is skipped.
                        IntentFactory.shareFiles(menuListener.fragment.context ?: return, files, "Navigation log")
                    }
                })
            }
        })
    }
}
