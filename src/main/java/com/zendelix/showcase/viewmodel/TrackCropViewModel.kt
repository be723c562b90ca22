/*
 * Lets the user crop a loaded track to part of its length and saves the cut times with it. When
 * the loader delivers the track, any earlier crop is undone by restoring the kept original path.
 * The full time span becomes the end cut, and a CropState with 201 sampled positions along the
 * track is built in the background. setCropRange maps two slider fractions to those samples,
 * splits the track there through TourSegmentEditor, drops the segments outside, and pushes the
 * result through edit; reset goes back to the loaded track. saveCrop stores the uncropped path as
 * the original and the cut times in the summary, then saves and closes. setCropRange needs a
 * CropState, so it does nothing until buildCropStates has posted one.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.framework.membership.computeMetrics
import com.zendelix.showcase.framework.membership.getFirstSegmentIndexWithId
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.routing.LocationInfoCache
import com.zendelix.showcase.routing.TourSegmentEditor
import kotlin.math.roundToInt

class TrackCropViewModel(application: Application) : TrackViewModel(application) {

    /**
     * Runs the crop state computation of buildCropStates and is cancelled in onCleared.
     */
    private val oax = OAX(application)

    /**
     * Set when buildCropStates finishes; setCropRange returns early while it is still null.
     */
    private val cropStateLive = MutableLiveData<CropState>()
    val cropState: LiveData<CropState>
        get() = cropStateLive

    /**
     * Number of crop positions sampled along the track, at fractions 0, 1/200 and so on up to 1;
     * slider fractions are rounded to the nearest one, so one step is half a percent of the
     * length.
     */
    val sampleCount = 201

    /**
     * Offset of the start cut from the track's first time, in the units of its times; 0 means no
     * start cut.
     */
    var cutStartTime = 0L
        private set

    /**
     * Offset of the end cut from the track's first time; after a load or reset it is the whole
     * time span.
     */
    var cutEndTime = 0L
        private set

    /**
     * The loaded track with any earlier crop undone; crop positions and cut times are computed
     * from it, not from the displayed, already cropped track.
     */
    var track: Track? = null
        private set

    /**
     * True between a setCropRange that cut something and the next reset or saveCrop.
     */
    private var cropPending = false

    override fun onCleared() {
        super.onCleared()
        // Cancels work started through oax, which includes the crop state computation.
        oax.cancel()
    }

    override fun createRepository(
        application: Application,
        id: String?,
        bundle: Bundle?
    ): DataLoader<Track> {
        val loader = super.createRepository(application, id, bundle)

        // A null delivery is ignored; otherwise the track is prepared for cropping before the
        // loader is handed back.
        loader.observeOnce(Observer { loadedTrack ->
            if (loadedTrack == null) return@Observer

            var m_track = loadedTrack
            // A path counts as cropped before when it carries an original with meta and its
            // summary has both cut times; the original's meta and segments then replace the
            // current ones, and the original stays attached for a later save.
            if (m_track.path?.original?.meta != null
                && m_track.path?.meta?.summary?.cutStartTime != null
                && m_track.path?.meta?.summary?.cutEndTime != null
            ) {

                // The track path was already cropped - restore the original path instead
                val original = m_track.path!!.original!!
                val newPath = m_track.path!!.newBuilder()
                    .meta(original.meta)
                    .segments(original.segments)
                    .original(original)
                    .build()

                // Metrics are recomputed for the restored geometry but keep the track's existing
                // speed values.
                val newMetrics = newPath.computeMetrics()
                    ?.newBuilder()
                    ?.speed(m_track.metrics?.speed)
                    ?.build()

                // The displayed track gets the restored path too, so the user starts from the full
                // track.
                edit { builder, _ -> with(builder) {
                    point(newPath.point)
                    path(newPath)
                    bbox(newPath.bbox)
                    metrics(newMetrics)
                }}

                // The local copy is rebuilt the same way so that track holds the restored path as
                // well.
                m_track = m_track.newBuilder()
                    .path(newPath)
                    .metrics(newMetrics)
                    .point(newPath.point)
                    .build()
            }

            track = m_track

            val segments = track?.path?.segments ?: emptyList()
            // The end cut starts at the full span, as for an uncropped track; it is 0 when the
            // times are incomplete.
            cutEndTime = computeTimeSpan(segments)

            buildCropStates(track ?: loadedTrack)
        })

        return loader
    }

    /**
     * Computes the time span between the first track point and the last.
     */
    private fun computeTimeSpan(segments: List<Segment>): Long {
        if (segments.isEmpty()) return 0

        val firstFeature = segments.firstOrNull()?.main?.features?.firstOrNull() ?: return 0
        val lastFeature = segments.lastOrNull()?.main?.features?.lastOrNull() ?: return 0
        val firstFeatureTimes =
            firstFeature.properties?.path("times")?.map { it.asLong() } ?: emptyList()
        val lastFeatureTimes =
            lastFeature.properties?.path("times")?.map { it.asLong() } ?: emptyList()

        // Both end features need one time per joined coordinate and at least one time; otherwise
        // the span is unknown and 0 is returned. Example: a first time of 1000 and a last time of
        // 61000 give 60000.
        if (firstFeatureTimes.size != firstFeature.joinedCoordinates().size
            || lastFeatureTimes.size != lastFeature.joinedCoordinates().size
            || lastFeatureTimes.lastOrNull() == null
            || firstFeatureTimes.lastOrNull() == null
        ) {
            return 0
        }

        return lastFeatureTimes.last() - firstFeatureTimes.first()
    }

    /**
     * Undoes any crop: the cut times go back to 0 and the full span, and the repository gets the
     * restored track in place of the cropped path pushed by setCropRange.
     */
    fun reset() {
        cropPending = false
        cutStartTime = 0
        cutEndTime = computeTimeSpan(track?.path?.segments ?: emptyList())
        track?.let { repository.update(it) }
    }

    fun isCropPending() = cropPending

    fun saveCrop() {
        // The displayed, possibly cropped track supplies the path to save; without a path nothing
        // is saved and there is no navigation.
        val track = data().value as Track?
        val trackPath = track?.path ?: return

        // this.track holds the uncropped path; its summary must exist and carry no cut times, or
        // the edit is skipped and only the save and navigation run.
        this.track?.path?.let { currentTrackPath ->
            if (currentTrackPath.meta?.summary == null) {
                // Nothing to do
                return@let
            }

            if (currentTrackPath.meta?.summary?.cutStartTime != null || currentTrackPath.meta?.summary?.cutEndTime != null) {
                // Also nothing to do
                return@let
            }

            // The uncropped meta and segments become the original, which createRepository restores
            // on the next load.
            val originalCopy = currentTrackPath.original.toBuilder().meta(currentTrackPath.meta).segments(currentTrackPath.segments).build()

            val newSummary =
                trackPath.meta?.summary?.newBuilder()?.cutStartTime(cutStartTime)?.cutEndTime(
                    cutEndTime
                )?.build()
            // If either builder chain gives null, the existing summary or meta is used instead.
            val newMeta = trackPath.meta?.newBuilder()?.run { this.summary(newSummary ?: trackPath.meta?.summary)?.build() }
            val newPath = trackPath.newBuilder().meta(newMeta ?: trackPath.meta).original(originalCopy).build()

            edit { builder, _ -> with(builder) {
                path(newPath)
                point(newPath.point)
                bbox(newPath.bbox)
                metrics(newPath.computeMetrics())
            }}
        }

        cropPending = false

        saveAndNavigate(NavigationEvent.CLOSE_SAVED)
    }

    fun setCropRange(startFraction: Double, endFraction: Double) {
        val track = track ?: return
        track.path?.meta?.summary ?: return

        val cropState = cropStateLive.value ?: return
        val cropLocations = cropState.cropLocations

        // Rounds each fraction to a sample index in 0..200; for example, 0.25 gives 50 and 0.8037
        // gives 161.
        val startIndex = ((sampleCount - 1) * startFraction).roundToInt()
        val endIndex = ((sampleCount - 1) * endFraction).roundToInt()

        if (startFraction < 0 || startFraction > endFraction) return
        if (endFraction > 1 || startIndex > cropLocations.size || endIndex > cropLocations.size)
            return

        // The full range counts as no crop: the cut times go back to the whole span and the
        // displayed track goes back to the loaded one.
        if (startIndex == 0 && endIndex == sampleCount - 1) {
            reset()
            return
        }

        cropPending = true

        // An end at the first or last sample needs no split on that side; a null entry in
        // cropLocations at an inner sample is also treated as no cut on that side.
        val cropFrom = if (startIndex == 0) null else cropLocations[startIndex]
        val cropTo = if (endIndex == sampleCount - 1) null else cropLocations[endIndex]

        val cache = LocationInfoCache(getApplication<Application>())
        // A track recorded on this device has no speed metrics: the cut parts take its own pace (its length over its
        // time, in km/h), not the routing default, so that they keep their share of its recorded time.
        val ownSpeed = track.metrics?.let { metrics -> metrics.duration?.minimal?.takeIf { it > 0 }?.let { (metrics.length ?: 0) * 0.06 / it } }
        // Order of preference: the recorded average speed, then the track's own pace, then the
        // routing default.
        val defaultSpeed =
            track.metrics?.speed?.average ?: ownSpeed ?: RoutingModule.DEFAULT_ROUTING.speed.default.toDouble()
        val category = track.category
        var fromSegmentId = cropFrom?.segmentId
        var toSegmentId = cropTo?.segmentId

        var modifiedTrack = track

        // Splits the track at the start point; if the editor returns null, the crop is abandoned
        // and the displayed track stays as it was.
        if (cropFrom != null) {
            modifiedTrack = TourSegmentEditor.updateTrack(
                modifiedTrack,
                fromSegmentId ?: cropFrom.segmentId,
                cropFrom.point,
                0.0,
                defaultSpeed,
                cache,
                category
            ) ?: return
        }

        if (cropTo != null) {
            // The start split may change the number of segments, so the end segment is found again
            // by its old index shifted by that difference. For example, an end segment at index 4
            // plus one extra segment gives index 5; if that index is not before the last segment,
            // the crop is abandoned.
            val countDiff = modifiedTrack.path.segments.size - track.path.segments.size
            if (countDiff != 0) {
                val indexOfCropTo = track.path.getFirstSegmentIndexWithId(cropTo.segmentId)
                val newIndexOfCropTo = indexOfCropTo + countDiff
                if (newIndexOfCropTo < modifiedTrack.path.segments.size - 1) {
                    toSegmentId = modifiedTrack.path.segments[newIndexOfCropTo].id
                } else {
                    return
                }
            }
            modifiedTrack = TourSegmentEditor.updateTrack(
                modifiedTrack,
                toSegmentId ?: cropTo.segmentId,
                cropTo.point,
                0.0,
                defaultSpeed,
                cache,
                category
            ) ?: return
        }

        val builder = modifiedTrack.path.newBuilder()

        var removedCount = 0

        // Removes the start segment and every segment before it from the front; for example, index
        // 2 removes three segments and leaves removedCount at 3.
        fromSegmentId?.let { segmentId ->
            val index = modifiedTrack.path.getFirstSegmentIndexWithId(segmentId)
            if (index >= 0) {
                for (i in 0..index) {
                    builder.remove(0)
                    removedCount++
                }
            }
        }

        // index is the position, after the front removals, of the first segment behind the end
        // segment, and everything from there on is removed. Example: with 10 segments,
        // removedCount 3 and the end segment at 7, index is 5 and 10 - 3 - 5 = 2 segments go,
        // keeping the original segments 3 to 7.
        toSegmentId?.let { segmentId ->
            val index = modifiedTrack.path.getFirstSegmentIndexWithId(segmentId) + 1 - removedCount
            if (index >= 0) {
                repeat(modifiedTrack.path.segments.size - removedCount - index) {
                    builder.remove(index)
                }
            }
        }

        // With usable cut times, the summary gets them and its length is scaled by the distance
        // error factor; with none, the meta is left unchanged.
        computeCutTimes(cropFrom, cropTo, startFraction, endFraction)?.let { cutTimes ->
            val summary = modifiedTrack.path.meta.summary.newBuilder()
                .cutEndTime(cutTimes.second)
                .cutStartTime(cutTimes.first)
                .length(modifiedTrack.path.meta.summary.length * (this.cropState.value?.distanceErrorFactor ?: 1.0))
                .build()
            val meta = modifiedTrack.path.meta.newBuilder().summary(summary).build()
            builder.meta(meta)
        }

        val newTrackPath = builder.build()

        val rejoinedTrackPath = TourSegmentEditor.appendSegment(newTrackPath)

        // Point, bbox and metrics are all taken from the rejoined path, so the displayed track
        // matches it.
        edit { builder, _ -> with(builder) {
            point(rejoinedTrackPath.point)
            path(rejoinedTrackPath)
            bbox(rejoinedTrackPath.bbox)
            metrics(rejoinedTrackPath.computeMetrics())
        }}
    }

    private fun computeCutTimes(
        cropFrom: CropLocation?,
        cropTo: CropLocation?,
        startFraction: Double,
        endFraction: Double
    ): Pair<Long, Long>? {

        val track = track ?: return null
        // The fields collect offsets from the track's first time, while the locals hold times read
        // from the track and become the returned pair.
        var cutStartTime = 0L
        var cutEndTime = 0L
        this.cutStartTime = cutStartTime
        this.cutEndTime = cutEndTime

        var allSegmentsHaveTimes = true
        // With no start cut, every segment counts as after the start, so nothing is added to the
        // start offset.
        var startSegmentReached = cropFrom == null

        // Walks the uncropped track; a feature whose number of times differs from its number of
        // coordinates stops the walk and switches to the fraction-based fallback below.
        for (segment in track.path.segments) {
            if (!allSegmentsHaveTimes) break

            for (feature in segment.main.features) {
                val coordinates = feature.joinedCoordinates()
                val times = feature.properties?.path("times")?.map {it.asLong()} ?: emptyList()

                if (times.size != coordinates.size) {
                    allSegmentsHaveTimes = false
                    break
                }

                if (cropFrom?.segmentId == segment.id || cropTo?.segmentId == segment.id) {
                    // This is a segment that was cropped from the start or the end - we need
                    // to check if we can use the time frame information in it.
                    if (cropFrom?.segmentId == segment.id) startSegmentReached = true
                    // locationNumber indexes the feature's times; a zero time is replaced by the
                    // next non-zero one, and the offset inside the segment is added to the field.
                    if (cropFrom != null && cropFrom.segmentId == segment.id && times.size > cropFrom.locationNumber) {
                        cutStartTime = times[cropFrom.locationNumber]
                        if (cutStartTime == 0L) {
                            // Not every point has timing information. "Skim" along until we find the
                            // next point, that has useful timing information.
                            for (i in (cropFrom.locationNumber + 1) until times.size) {
                                if (times[i] != 0L) {
                                    cutStartTime = times[i]
                                    break
                                }
                            }
                        }
                        // Example: times [5000, 0, 9000] with locationNumber 1 give cutStartTime
                        // 9000 and add 4000 to the start offset.
                        this.cutStartTime += cutStartTime - times.first()
                    }
                    if (cropTo != null && cropTo.segmentId == segment.id && times.size > cropTo.locationNumber) {
                        cutEndTime = times[cropTo.locationNumber]
                        if (cutEndTime == 0L) {
                            // Not every point has timing information. "Skim" along until we find the
                            // next point, that has useful timing information.
                            for (i in (cropTo.locationNumber + 1) until times.size) {
                                if (times[i] != 0L) {
                                    cutEndTime = times[i]
                                    break
                                }
                            }
                        }
                        this.cutEndTime += cutEndTime - times.first()
                    }

                    // A crop segment without a usable time falls back to the track's very first or
                    // very last time.
                    if (cutStartTime == 0L) {
                        cutStartTime =
                            track.path.segments.firstOrNull()?.main?.features?.firstOrNull()?.properties?.path(
                                "times"
                            )?.map{it.asLong()}?.firstOrNull() ?: 0
                    }
                    if (cutEndTime == 0L) {
                        cutEndTime =
                            track.path.segments.lastOrNull()?.main?.features?.lastOrNull()?.properties?.path(
                                "times"
                            )?.map{it.asLong()}?.lastOrNull() ?: 0
                    }
                } else if (!startSegmentReached) {
                    // A fully timed segment that lies before the start cut adds its whole
                    // duration to the start offset.
                    this.cutStartTime += times.last() - times.first()
                }
            }
        }

        if (!allSegmentsHaveTimes) {
            // Without complete timing information, derive the cut times from the
            // slider fractions and the total time span of the track.
            val span = computeTimeSpan(track.path.segments).toDouble()

            // Example: a span of 3600000 with fractions 0.25 and 0.75 gives 900000 and 2700000.
            cutStartTime = (startFraction * span).toLong()
            this.cutStartTime = cutStartTime
            cutEndTime = (span * endFraction).toLong()
            this.cutEndTime = cutEndTime
        }

        // An end offset that stayed 0 stands for the track's full span.
        if (this.cutEndTime == 0L) {
            this.cutEndTime = computeTimeSpan(track.path.segments)
        }

        // Null when neither time was found, so setCropRange leaves the summary unchanged.
        return if (cutStartTime == 0L && cutEndTime == 0L) null else Pair(cutStartTime, cutEndTime)
    }

    private fun findCropLocation(track: Track, fraction: Double): CropLocation? {
        // The target is the fraction of metrics.length; whole segments are skipped by their
        // length, and within the segment that holds the target, point-to-point distances are
        // summed until they reach it.
        val length = track.metrics?.length ?: 0
        if (length <= 0) return null

        var cropLocation: CropLocation? = null

        val targetLength = length * fraction
        var currentLength = 0.0

        for (segment in track.path.segments) {
            if (cropLocation != null) break

            val segmentLength = segment.length
            if (targetLength > currentLength + segmentLength) {
                currentLength += segmentLength
                continue
            }

            val coordinates = segment.main.joinedCoordinates()
            for ((index, value) in coordinates.withIndex()) {
                // The point is returned with its index in the segment's joined coordinates, which
                // is at least 1, so fraction 0 yields the second point of the first segment.
                if (index == 0) continue
                if (index > coordinates.size) break

                currentLength += value.distanceTo(coordinates[index - 1])

                if (cropLocation == null && currentLength >= targetLength) {
                    val locationNumber = index

                    cropLocation = CropLocation(segment.id, value, locationNumber)
                    break
                }
            }
        }
        // Null when the length is missing or not positive, or when the summed distances never
        // reach the target.
        return cropLocation
    }

    private fun buildCropStates(track: Track) {
        oax.util().block<CropState> {
            // Sums the distances between consecutive points inside each segment, not across
            // segment borders.
            var approximateLength = 0f
            track.path?.segments?.forEach { segment ->
                var prevPoint: ApiLocation? = null
                segment.main.joinedCoordinates().forEach { point ->
                    approximateLength += if (prevPoint != null) prevPoint!!.distanceTo(point) else 0f
                    prevPoint = point
                }
            }
            val reportedLength = track.path?.meta?.summary?.length ?: 0.0
            // Ratio of the summary length to the measured one; for example, 10500 over 10000 gives
            // 1.05, and setCropRange scales the cropped length by it.
            val distanceErrorFactor = reportedLength / approximateLength

            val cropLocations = mutableListOf<CropLocation?>()
            for (i in 0 until sampleCount) {
                // Sample i sits at fraction i / 200, so the list has 201 entries, any of which may
                // be null.
                cropLocations.add(findCropLocation(track, i.toDouble() / (sampleCount - 1)))
            }
            return@block CropState(track, cropLocations, distanceErrorFactor)

        }.async(ResultListener {
            cropStateLive.value = it
        })
    }

    /**
     * Result of buildCropStates: one crop location per sample index, plus the length correction
     * factor.
     */
    class CropState(
        private val track: Track,
        val cropLocations: List<CropLocation?>,
        val distanceErrorFactor: Double
    )

    /**
     * A point where the track can be cut: the segment that holds it, the point itself, and its
     * index in that segment's joined coordinates.
     */
    data class CropLocation(
        val segmentId: String,
        val point: ApiLocation,
        val locationNumber: Int
    )
}
