/*
 * Backs a geometry editor: the edited GeoJson lives in one lazily built broadcast source, and
 * earlier values sit on bounded undo and redo stacks. loadGeoJson must run first, because
 * setGeoJson, clearGeoJson, undo and redo change the value only through that source. Each new
 * snapshot clears the redo stack. The picker type stored by loadGeoJson decides which actions and
 * snippets are offered, and only POINT yields any.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.formatting.CoordinateFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.membership.toGeoJsonPoint
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData
import com.zendelix.showcase.modules.GeometryPickerFragment.PickerType

import java.util.Stack
import java.util.UUID

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    enum class EditorAction {
        SET_POINT,
    }

    /**
     * Built once by loadGeoJson and returned on every later call. It is null until then.
     */
    private var geoJsonSource: BroadcastLiveData<GeoJson>? = null
    /**
     * Cached after the first loadOoiDetailed call, so later calls get this source even with
     * another id or type.
     */
    private var ooiDetailSource: OoiDetailLiveData? = null

    /**
     * Set only by loadGeoJson. While it is null, availableActions and buildSnippets return empty
     * lists.
     */
    private var pickerType: PickerType? = null

    class GeoJsonSnapshot(val geoJson: GeoJson)

    /**
     * Index 0 holds the oldest snapshot, and pushSnapshot trims from there.
     */
    private val undoStack = Stack<GeoJsonSnapshot>()
    private val redoStack = Stack<GeoJsonSnapshot>()

    val canUndo: Boolean
        get() = undoStack.size > 0

    val canRedo: Boolean
        get() = redoStack.size > 0

    fun loadOoiDetailed(id: String, ooiType: OoiType?, extra: String? = null): LiveData<OoiDetailed> {
        ooiDetailSource?.also { return it }

        val ooiDetailLiveData = OoiDetailLiveData(
            getApplication(),
            id,
            ooiType,
            extra
        )
        ooiDetailSource = ooiDetailLiveData
        ooiDetailLiveData.register()
        return ooiDetailSource!!
    }

    fun loadGeoJson(pickerType: PickerType, arguments: Bundle?): LiveData<GeoJson> {
        geoJsonSource?.also { return it }

        this.pickerType = pickerType

        val broadcastLiveData = object : BroadcastLiveData<GeoJson>(getApplication()) {
            override fun refresh() {
                // Only an empty source is seeded from the "location" argument. With a value
                // already set, a type other than POINT, or a missing or invalid location, control
                // reaches the empty Point below.
                if (value == null) {
                    when (pickerType) {
                        PickerType.POINT -> {
                            arguments?.let {
                                val apiLocation = BundleUtils.getApiLocation(it, "location")
                                if (apiLocation != null && apiLocation.isValid) {
                                    setValue(apiLocation.toGeoJsonPoint())
                                    return
                                }
                            }
                        }

                        else -> {}
                    }
                }
                setValue(Point.builder().build())
            }
        }

        geoJsonSource = broadcastLiveData
        geoJsonSource!!.register()
        return geoJsonSource!!
    }

    fun setGeoJson(geoJson: GeoJson, shouldPushToUndoStack: Boolean = true) {
        if (shouldPushToUndoStack) {
            pushSnapshot()
        }
        // The snapshot is taken before setValue, so it holds the value being replaced. Passing
        // false swaps the value without any history.
        geoJsonSource?.setValue(geoJson)
    }

    fun hasValidGeoJson(): Boolean {
        // A valid value is not enough on its own. While only the preset location from arguments is
        // shown and no change has been recorded, this returns false.
        if (!canUndo) {
            return false
        }
        return geoJsonSource?.value?.isValid ?: false
    }

    fun clearGeoJson() {
        // Returning here records nothing and leaves the redo stack intact.
        if (geoJsonSource?.value == null) {
            return
        }
        pushSnapshot()
        geoJsonSource?.setValue(null)
    }

    fun undo() {
        if (!canUndo) {
            return
        }
        val snapshot = undoStack.pop()
        // The replaced value goes to redo only when non-null. Undoing right after clearGeoJson
        // therefore leaves redo empty, since that clear had already emptied it.
        geoJsonSource?.value?.let {
            redoStack.push(GeoJsonSnapshot(it))
        }
        geoJsonSource?.setValue(snapshot.geoJson)
    }

    fun redo() {
        if (!canRedo) {
            return
        }
        val snapshot = redoStack.pop()
        geoJsonSource?.value?.let {
            undoStack.push(GeoJsonSnapshot(it))
        }
        geoJsonSource?.setValue(snapshot.geoJson)
    }

    fun buildSnippets(): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()

        when (pickerType) {
            PickerType.POINT -> {
                geoJsonSource?.value?.point?.let { point ->
                    if (!point.isValid) {
                        return@let
                    }

                    // Each call makes a fresh UUID, used as both the snippet id and the category
                    // id. Two calls for the same point therefore give different ids.
                    val pointId = UUID.randomUUID().toString()

                    val coordinateFormatter = FormatterFactory.create(getApplication())
                        .createCoordinateFormatter()
                        .setLatLon(point.latitude, point.longitude)

                    val snippet = OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
                        .id(pointId)
                        .title(coordinateFormatter.formatCoordinate())
                        .point(point)
                        .category(
                            Category.builder()
                                .id(pointId)
                                .ooiType(OoiType.OTHER)
                                .title(getApplication<Application>().resources.getString(R.string.manually_waypoint))
                                .build()
                        )
                        .build()
                    snippets.add(snippet)
                }
            }

            else -> {}
        }

        return snippets
    }

    fun availableActions(): List<EditorAction> {
        return when (pickerType) {
            PickerType.POINT -> listOf(
                EditorAction.SET_POINT,
            )

            else -> listOf()
        }
    }

    private fun pushSnapshot() {
        // A null value is not recorded, and then the redo stack is kept too.
        geoJsonSource?.value?.let {
            undoStack.push(GeoJsonSnapshot(it))
            redoStack.clear()

            // Keep only the most recent snapshots
            while (undoStack.size > MAX_STACK_SIZE) {
                // Example: with 25 entries, pushing a 26th removes index 0, the oldest, leaving
                // 25.
                undoStack.removeAt(0)
            }
        }
    }

    companion object {

        private const val MAX_STACK_SIZE = 25
    }
}
