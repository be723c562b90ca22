/*
 * Records a GPS track into a Track object held by a TrackRepositoryLoader, optionally against a
 * template tour or track that is loaded either as a plain path or as navigation data. The recorder
 * listens to the route course manager. Location updates grow the last recorded segment plus a
 * trailing one-point segment, data updates refresh metrics and trigger periodic saves, and state
 * changes split segments or save. The track and the active template are merged into one
 * CompositeLiveData of TrackTemplatePair. track() must create it before any template method runs,
 * and destroy() detaches and unregisters everything again. Address lookups run asynchronously and
 * write back into segments found again by id, because indexes can shift meanwhile.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.FormattedText
import com.zendelix.geocode.CacheGeoPlaceSource
import com.zendelix.geocode.GeoPlaceResolver
import com.zendelix.geocode.GeoAddress
import com.zendelix.geocode.ReverseGeocoder
import com.zendelix.hohetauern.R
import com.zendelix.math.Units
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.AppConfig
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CameraTargetHolder
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.TrackRepositoryLoader
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.viewmodel.MapSnippetViewModel.LoadState
import com.zendelix.showcase.features.RouteMatchingSettings
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.membership.formatDecimals
import com.zendelix.showcase.framework.membership.formatRounded
import com.zendelix.showcase.framework.membership.indexOfSegment
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.toAndroidLocation
import com.zendelix.showcase.framework.membership.toApiAddress
import com.zendelix.showcase.framework.membership.toDegreesString
import com.zendelix.showcase.framework.membership.toGeoJsonCoordinate
import com.zendelix.showcase.framework.membership.toMetaBuilder
import com.zendelix.showcase.framework.membership.toMetricsBuilder
import com.zendelix.showcase.framework.membership.toPathBuilder
import com.zendelix.showcase.framework.membership.toPathMetaBuilder
import com.zendelix.showcase.framework.membership.toRoutingSources
import com.zendelix.showcase.framework.membership.toTextsBuilder
import com.zendelix.showcase.map.layers.MapSelector
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Controller class to record a track, and with an optional template (navigation/tour/template).<br></br>
 * The [LiveData] to observe is returned by the [TrackRecorder.track] method. See the
 * method documentation for more information. Call [TrackRecorder.destroy] when
 * finished working with this class.
 */
class TrackRecorder(
    private val application: Application,
    private val routeCourseManager: RouteCourseManager
) : DataCollector.TrackingListener, RouteCourseManager.Listener {
    /**
     * Client for the category, utility, contents and routing requests made here; destroy() cancels
     * the requests pending on it.
     */
    private val oaxClient = OAX(application)

    /**
     * Persists the active recorder mode and the id of the track being recorded; both are written
     * from this class.
     */
    private val notifier: TrackRecorderSettings
    /**
     * Turns a location into an address through the reverse geocoder source and the cache source,
     * in the order they were added; used for segment titles and addresses.
     */
    private val geoPlaceResolver: GeoPlaceResolver

    /**
     * The default category of recorded tracks
     */
    private val defaultCategory =
        CategoryTree.builder().id("5643").title("").ooiType(OoiType.TRACK).routing(RoutingModule.DEFAULT_ROUTING)
            .build()

    /**
     * The category used for the recorded track
     */
    private var category: CategoryTree = defaultCategory

    /**
     * The loader of the currently active template.
     */
    private var currentLoader: TemplateLoader? = null

    /** The transformed live data holder for the track object  */
    private var trackLiveDataHolder: TrackRepositoryLoader? = null

    /**
     * The state that must be notified externally
     */
    private val busyState: MutableLiveData<LoadState>

    /**
     * Emits EDIT_TRACK when the save triggered by a STOPPED state completes, so observers can open
     * the track editor.
     */
    private val editEvents: CameraTargetHolder<EditEvent> = CameraTargetHolder()

    /**
     * The transformed live data holder for the track and geo json objects
     */
    private var trackMediator: CompositeLiveData<TrackTemplatePair>? = null

    /**
     * Guards the two-minute save in onDataUpdated, so that several data updates falling in the
     * same whole second save only once; the first update outside that second resets it.
     */
    private var savedOnce = false
    /**
     * DataCollector totals captured when the current segment began. onLocationsUpdated subtracts
     * them from the track totals to get per-segment figures, and they stay null until the first
     * startNewSegment, which makes every baseline zero.
     */
    private var latestBundle: DataCollectorBundle? = null
    /**
     * Location list captured when the current segment began; its size marks where the current
     * segment's locations start within the full list passed to onLocationsUpdated.
     */
    private var latestLocations: List<Location>? = null
    /**
     * Read once at construction; only its debug flag is used, to decide whether createDebugText
     * returns any text.
     */
    private var appState: AppConfig? = OAApplication.appConfig(application)

    /**
     * Builds the resolver, sets the busy state to IDLE, starts the asynchronous load of the track
     * category tree and registers for both listener interfaces of the route course manager.
     */
    init {
        notifier = TrackRecorderSettings(application)
        geoPlaceResolver =
            GeoPlaceResolver.create()
                .withSource(ReverseGeocoder(application))
                .withSource(CacheGeoPlaceSource())
        // Starts at IDLE, so observers get a defined state before any template is requested.
        busyState = MutableLiveData<LoadState>()
        busyState.setValue(LoadState.IDLE)
        oaxClient
            .category()
            .loadTree(OoiType.TRACK)
            .async(ResultListener<CategoryTree?> { result: CategoryTree? ->
                if (category != defaultCategory) {
                    // Category was set in the meantime
                    return@ResultListener
                }
                // Prefers the first child of the first top-level category. For example, a tree A
                // -> [A1, A2] yields A1, a first entry without children yields that entry itself,
                // and an empty or failed result leaves the default category in place.
                var level1 = result?.categories?.firstOrNull()
                var level2 = level1?.categories?.firstOrNull()

                // Find the category to use
                if (level2 != null) {
                    level1 = level2
                }
                // When a track is already loaded, its category is replaced as well, so the tree
                // result also reaches a track created before the tree arrived.
                if (level1 != null) {
                    category = level1
                    trackLiveDataHolder?.value?.let {
                        trackLiveDataHolder?.update(
                            it
                                .newBuilder()
                                .category(category)
                                .build()
                        )
                    }
                }
            })
        // The casts pick the matching registerListener overload, since the recorder needs both the
        // tracking callbacks and the route callbacks.
        routeCourseManager.registerListener(this as DataCollector.TrackingListener)
        routeCourseManager.registerListener(this as RouteCourseManager.Listener)
    }

    /**
     * Returns a [LiveData] for edit events.
     *
     * @return The edit events live data
     */
    fun getEditEvents(): LiveData<EditEvent> {
        return editEvents
    }

    /**
     * Returns a [LiveData] that summarizes the current loading state.
     *
     * @return The busy state live data
     */
    fun getBusyState(): LiveData<LoadState> {
        return busyState
    }

    /**
     * Removes the current template by loading [TemplateMode.NONE].
     */
    fun resetTemplate() {
        // A null id detaches the current loader, clears the route matcher and the template, and
        // sets the busy state to IDLE.
        updateTemplate(TemplateMode.NONE, null)
    }

    /**
     * Loads an object as a route course template track with the passed `id`.
     *
     * @param templateMode A [TemplateMode]
     * @param templateId   The id
     */
    fun loadTemplate(templateMode: TemplateMode, templateId: String, autoStart: Boolean) {
        // autoStart is handed to TemplateLoader as its isReplaceExisting flag, so true also
        // deletes the template object from the local track and tour repositories once it has
        // loaded.
        updateTemplate(templateMode, templateId, autoStart)
    }

    /**
     * Swaps the template loader that feeds the mediator. It throws before track() has built the
     * mediator, and it returns early when both mode and id equal the current loader's, so repeated
     * calls do not reload anything. Otherwise the mode is persisted, the old loader is
     * unregistered and removed as a source, and, given an id, a new loader is registered and
     * added. Each of its emissions sets the busy state to ERROR for null or IDLE otherwise and is
     * then applied.
     */
    private fun updateTemplate(mode: TemplateMode, id: String?, autoStart: Boolean = false) {
        val mediator: CompositeLiveData<TrackTemplatePair> = trackMediator
            ?: throw IllegalStateException("Method must only be called after track() was called")
        // With no current loader, both comparisons test null against the arguments and fail, so
        // resetTemplate() on a recorder without a template still runs through and clears the
        // template.
        if (currentLoader?.templateMode == mode && currentLoader?.templateId == id) {
            // No change
            return
        }
        // Stored before loading starts, so the persisted mode reflects the request even when the
        // load later yields null.
        notifier.activeRecorderMode = mode
        // oldLoader is used twice. It first holds the previous loader so it can be detached; it is
        // then cleared and set to the new loader, so the block below adds that loader as a
        // mediator source.
        var oldLoader = currentLoader
        currentLoader = null
        oldLoader?.let {
            it.unregister()
            mediator.removeSource(it)
        }
        oldLoader = null
        if (id != null) {
            // BUSY lasts until the new loader emits; the mediator source added below turns it into
            // ERROR or IDLE.
            busyState.value = LoadState.BUSY
            currentLoader = TemplateLoader(application, mode, id, autoStart).also {
                oldLoader = it
                it.register()
            }
        } else {
            busyState.setValue(LoadState.IDLE)
            currentLoader = null
        }
        // Without a new loader the elvis branch applies a null template, which clears the route
        // matcher and the template half of the pair.
        oldLoader?.let {
            mediator.addSource(it) { result: TemplateData? ->
                busyState.value =
                    if (result == null) LoadState.ERROR else LoadState.IDLE
                applyTemplate(result)
            }
        } ?: applyTemplate(null)
    }

    /*
     * Reloads the current template
     */
    fun reloadTemplate() {
        // Acts only while a loader exists. load() re-runs the whole request chain, and the
        // mediator source already attached reports the new result and resets the busy state.
        currentLoader?.let {
            busyState.value = LoadState.BUSY
            it.load()
        }
    }

    /**
     * Starts the track recording process. Loads an object as track with the passed `id`
     * if provided. Returns a [LiveData] to the current object; further calls return the same instance.
     *
     * @param id           The id of the object to replace this track
     * @param isTourOrSolo `true` to start the route course manager after the track was loaded
     * @return A [LiveData] wrapped [TrackTemplatePair] with the [Track] object and the optional [GeoJson] object
     */
    fun track(id: String?, isTourOrSolo: Boolean): LiveData<TrackTemplatePair> {
        // Later calls return the existing mediator and ignore both arguments, so a different id
        // has no effect until destroy() has run.
        if (trackMediator != null) {
            return trackMediator!!
        }

        // Initial state handed to the repository loader together with id. The title embeds the
        // current date and time, the category fields use whatever category is set at this moment
        // (possibly still the default), and allowed_to_sync starts as false.
        val trackState = Bundle()
        val title = FormattedText
            .of(application, R.string.default_title_tracking)
            .withValue(DateFormat.getDateTimeInstance().format(Date()))
            .text
        trackState.putString("title", title)
        trackState.putString("category_title", category.title)
        trackState.putString("category_id", category.id)
        trackState.putBoolean("allowed_to_sync", false)

        val holder = TrackRepositoryLoader(
            application,
            id,
            trackState
        )
        trackLiveDataHolder = holder
        holder.register()

        // Stored in trackMediator before any source is added, which updateTemplate and
        // applyTemplate depend on.
        val mediator = CompositeLiveData<TrackTemplatePair>(application).also {
            trackMediator = it
        }
        // Each track emission replaces only the track and keeps the template currently in the
        // pair.
        mediator.addSource(holder) { track: Track? ->
            val wasEmpty = mediator.value == null
            mediator.value = TrackTemplatePair(track, mediator.value?.template)
            // The initial-load branch runs on the first emission only if it carries a track: a
            // null first emission already sets a non-null pair, so wasEmpty is false from then on.
            if (wasEmpty && track != null) {
                // Initial load
                notifier.activeTrackId = track.id
                // A given id means an existing track was loaded, so its saved totals and locations
                // are handed back to the route course manager as a PAUSED state.
                if (id != null) {
                    recoverState(track, DataCollector.TrackingState.PAUSED)
                }
                // The route course manager is started only after the track exists, so the first
                // tracking callbacks find a loaded track.
                if (isTourOrSolo) {
                    routeCourseManager.start()
                }
            }
        }

        // register() comes last, after the source is wired.
        return mediator.apply { register() }
    }

    /**
     * NULL resets all templates.
     *
     * @param templateData The loaded template
     */
    private fun applyTemplate(templateData: TemplateData?) {
        // Returns silently before track(). The route matcher is replaced first, so it is cleared
        // when route matching is disabled or no template is given.
        val mediator: CompositeLiveData<TrackTemplatePair> = trackMediator ?: return
        val tracking = routeCourseManager
        tracking.setRouteMatcher(
            if (!RouteMatchingSettings.isEnabled(application)
                || templateData == null
            ) null else RouteMatcher(templateData.featureCollection)
        )
        // Keeps the current track and swaps only the template; a null template clears it from the
        // pair.
        mediator.value = TrackTemplatePair(mediator.value?.track, templateData?.featureCollection)
        // Only a loaded template changes the category. Its category is copied with the type forced
        // to TRACK, kept for later saves and written into the loaded track; a null template leaves
        // the category as it was.
        templateData?.let {
            category = it
                .category
                .newBuilder()
                .ooiType(OoiType.TRACK)
                .build()
            trackLiveDataHolder?.value?.let {
                updateTrack(it.newBuilder().category(category).build())
            }
        }
    }

    /*
     * Unregisters the listeners and cancels pending requests
     */
    fun destroy() {
        routeCourseManager.unregisterListener(this as DataCollector.TrackingListener)
        routeCourseManager.unregisterListener(this as RouteCourseManager.Listener)
        // The mediator is nulled, so a later track() call builds a fresh one and template methods
        // throw until then. The holder and the loader are detached from it first: while it is
        // still observed they would have observers left and skip unregistering.
        trackLiveDataHolder?.let { trackMediator?.removeSource(it) }
        currentLoader?.let { trackMediator?.removeSource(it) }
        trackMediator?.unregister()
        trackMediator = null
        trackLiveDataHolder?.unregister()
        currentLoader?.unregister()
        currentLoader = null
        // Cancels the requests still pending on this recorder's client.
        oaxClient.cancel()
    }

    /**
     * Removes the passed [image] from the current track.
     */
    fun removeImage(image: Image): Boolean {
        // Returns false when track() has not created the repository loader yet.
        return trackLiveDataHolder?.removeImage(image) ?: false
    }

    /**
     * Update the track dataset with the passed `track`. Has no effect
     * when used before calling [track].
     *
     * @param track A [Track] object
     */
    fun updateTrack(track: Track) {
        // Writes through the repository loader, whose emission then reaches the mediator and its
        // observers.
        trackLiveDataHolder?.update(track)
    }

    /**
     * Adds the passed [image] to the current track.
     */
    fun addImage(image: Image): Boolean {
        // Returns false when track() has not created the repository loader yet.
        return trackLiveDataHolder?.addImage(image) ?: false
    }

    fun hasTrackData(): Boolean {
        // False before track() and until the repository loader reports loaded; onDataUpdated
        // compares it before and after an update to detect the first save.
        return trackLiveDataHolder?.isLoaded ?: false
    }

    /**
     * Ends the current segment at the latest location and starts a new one.
     *
     * @return The ended [Segment], or `null`
     */
    fun startNewSegment(): Segment? {
        val liveData =
            trackLiveDataHolder ?: return null
        val track = liveData.value ?: return null
        // Requires at least two segments: the growing recorded one and the trailing one-point
        // segment. The trailing segment becomes a recorded one-point segment at the latest
        // location, and a fresh one-point segment is appended. For example, with 3 segments index
        // 2 becomes segment1 and segment2 is added at index 3; the next onLocationsUpdated
        // computes 4 - 2 = 2 and grows segment1.
        val trackSegmentCount = track.path?.segments?.size ?: 0
        if (trackSegmentCount < 2) {
            return null
        }
        // Baselines for the next segment are captured before the location check, so they are
        // updated even when no last location exists and nothing else changes.
        latestBundle = routeCourseManager.getLatestData()
        latestLocations = routeCourseManager.latestLocations
        val lastLocation = latestLocations?.lastOrNull()
        lastLocation?.let {
            val point = it.toGeoJsonCoordinate()
            // A single-point line whose times property holds that location's timestamp; both new
            // segments are built from this collection.
            val feature =
                LineString
                    .builder()
                    .coordinates(
                        listOf(point)
                    )
                    .build()
                    .asFeature(
                        buildExtraProperties(listOf(it.time))
                    )
            val featureCollection =
                GeoJsonFeatureCollection
                    .builder()
                    .features(
                        listOf(feature)
                    )
                    .build()
            // Becomes the start of the new recorded segment; later location updates rebuild it
            // from growing collections.
            val segment1 =
                Segment
                    .builder()
                    .from(featureCollection)
                    .meta(
                        Segment.Meta
                            .builder()
                            .point(
                                point
                            )
                            .inputType(
                                InputType.RECORDED
                            )
                            .build()
                    )
                    .build()
            // The address lookup runs asynchronously and finds segment1 again by id, so the index
            // changes made below do not affect it.
            resolveAddress(segment1, it)
            // Built the same way; it becomes the new trailing one-point segment.
            val segment2 =
                Segment
                    .builder()
                    .from(featureCollection)
                    .meta(
                        Segment.Meta
                            .builder()
                            .point(
                                point
                            )
                            .inputType(
                                InputType.RECORDED
                            )
                            .build()
                    )
                    .build()
            // Replaces the old trailing segment at count - 1 and appends segment2, so the segment
            // count grows by one.
            trackLiveDataHolder?.update(
                track
                    .newBuilder()
                    .path(
                        track
                            .path
                            .toPathBuilder()
                            .replace(
                                trackSegmentCount - 1,
                                segment1
                            )
                            .add(
                                segment2
                            )
                            .build()
                    )
                    .build()
            )
            // Returned so that onStateChanged can flag it as a pause segment.
            return segment1
        }
        return null
    }

    /**
     * Wraps the timestamps as a times property on a Jackson object node; null entries stand for
     * locations without a positive time.
     */
    private fun buildExtraProperties(
        times: List<Long?>
    ): ObjectNode {
        return ObjectMappers
            .getSharedMapper()
            .createObjectNode()
            .putPOJO("times", times)
    }

    fun setWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        // Sets the title, icon and description on the segment with this id and adds a matching
        // track waypoint.
        updateSegmentWaypoint(id, title, icon, description)
    }

    fun removeWaypoint(id: String) {
        // Clears title, icon and description of the segment and removes the track waypoint nearest
        // to it if the segment had an icon.
        updateSegmentWaypoint(id, null, null, null)
    }

    /**
     * Finds the segment by id, rewrites its meta title, icon and description, and keeps the
     * track's waypoint list in step. Nothing happens before a track with a path is loaded or when
     * the id matches no segment.
     */
    private fun updateSegmentWaypoint(id: String, inputTitle: String?, icon: WaypointIcon?, description: String?) {
        trackLiveDataHolder
            ?.value
            ?.let { track ->
                track
                    .path
                    ?.let { geoJson ->
                        val segmentIndex = geoJson.indexOfSegment(id)
                        // indexOfSegment yields a negative index for an unknown id; the upper
                        // bound guards the list access.
                        if (segmentIndex < 0 || segmentIndex >= geoJson.segments.size) {
                            return
                        }
                        geoJson
                            .segments[
                            segmentIndex
                        ]
                            ?.let { segment ->
                                var title = inputTitle
                                // Titles are defaulted only when setting a waypoint: first to the
                                // segment point as a degrees string, then to the generic string
                                // resource. With a null icon the title stays as passed, which is
                                // null when removing.
                                if (icon != null) {
                                    if (title == null) {
                                        title = segment.point?.toDegreesString(application)
                                    }
                                    if (title == null) {
                                        title =
                                            application.getString(R.string.manually_waypoint)
                                    }
                                }
                                val segmentModifier =
                                    segment
                                        .newBuilder()
                                        .meta(
                                            segment
                                                .meta
                                                .toMetaBuilder()
                                                .title(title)
                                                .waypointIcon(icon?.name?.mRawValue)
                                                .waypointDescription(description)
                                                .build()
                                        )
                                        .build()
                                val waypointList: MutableList<Waypoint> =
                                    track
                                        .waypoints
                                        ?.toMutableList()
                                        ?: mutableListOf()
                                // The waypoint list changes only when the segment has a point;
                                // without one only the segment meta is rewritten.
                                if (segmentModifier.point != null) {
                                    // Waypoints are matched to segments by position. The one
                                    // nearest to the segment point is removed, so setting a
                                    // waypoint again replaces it instead of adding a duplicate; an
                                    // empty list leaves nothing to remove.
                                    if (segment.meta?.waypointIcon != null) {
                                        // Remove the previous waypoint closest to the segment point
                                        waypointList
                                            .minByOrNull {
                                                it
                                                    .point
                                                    .distanceTo(
                                                        segmentModifier.point
                                                    )
                                            }
                                            ?.let { closestWaypoint ->
                                                waypointList.remove(
                                                    closestWaypoint
                                                )
                                            }
                                    }
                                    // Add the waypoint to the list, but only when a WaypointIcon was
                                    // passed to this method
                                    if (icon != null) {
                                        // Placed at the segment point, carrying the same title,
                                        // icon and description as the segment meta.
                                        val waypoint =
                                            Waypoint
                                                .builder()
                                                .title(title)
                                                .icon(icon)
                                                .description(description)
                                                .point(
                                                    segmentModifier.point
                                                )
                                                .build()
                                        waypointList.add(waypoint)
                                    }
                                }
                                // The rewritten segment and the waypoint list go out in a single
                                // track update.
                                trackLiveDataHolder?.update(
                                    track
                                        .newBuilder()
                                        .path(
                                            geoJson
                                                .newBuilder()
                                                .replace(
                                                    segmentIndex,
                                                    segmentModifier
                                                ).build()
                                        )
                                        .waypoints(waypointList)
                                        .build()
                                )
                            }
                    }
            }
    }

    override fun onStateChanged(
        previous: DataCollector.TrackingState,
        current: DataCollector.TrackingState
    ) {
        // STARTED after PAUSED opens a new segment and flags it as the pause segment; PAUSED
        // saves; STOPPED saves and emits EDIT_TRACK once saving completes. All other transitions
        // are ignored.
        when (current) {
            DataCollector.TrackingState.STARTED -> {
                if (previous === DataCollector.TrackingState.PAUSED) {
                    // Begin a "fresh" and new Segment
                    startNewSegment()?.let { markPauseSegment(it) }
                }
            }
            DataCollector.TrackingState.PAUSED -> {
                // Saves without forcing sync and without a completion.
                saveTrack(false, null)
            }
            DataCollector.TrackingState.STOPPED -> {
                // The completion runs after the save, so the editor opens on the saved track.
                saveTrack(false) {
                    editEvents.setValue(EditEvent.EDIT_TRACK)
                }
            }
            else -> {
            }
        }
    }

    private fun markPauseSegment(segment: Segment) {
        // Re-reads the track, because startNewSegment has just replaced it, and locates the
        // segment by id instead of by the index it had.
        val liveData =
            trackLiveDataHolder ?: return
        val track = liveData.value ?: return
        val geoJson = track.path ?: return
        val segmentId = segment.id
        val segmentIndex = geoJson.indexOfSegment(segmentId)

        // Returns without change when the segment is no longer in the path.
        if (segmentIndex < 0 || segmentIndex >= geoJson.segments.size) {
            return
        }
        val modifiedSegment =
            geoJson.segments[segmentIndex]
                ?: return

        // Set the "pause segment" flag
        val segmentModifier =
            modifiedSegment
                .newBuilder()
                .meta(
                    modifiedSegment
                        .meta
                        .toMetaBuilder()
                        .isPauseSegment(true)
                        .build()
                )
                .build()
        // Writes the flagged segment back in place. onLocationsUpdated checks this flag to close
        // the pause segment once it has two coordinates.
        trackLiveDataHolder?.update(
            track
                .newBuilder()
                .path(
                    geoJson
                        .newBuilder()
                        .replace(
                            segmentIndex,
                            segmentModifier
                        ).build()
                )
                .build()
        )
    }

    /**
     * Creates and update the [Segment] when new locations were recorded.
     *
     * @param locations Previously updated [Location]s plus the new `locations`.
     * @see DataCollector.TrackingListener.onLocationsUpdated
     */
    override fun onLocationsUpdated(
        locations: List<Location>
    ) {
        val liveData =
            trackLiveDataHolder ?: return
        val track = liveData.value ?: return
        // Fewer than two locations cause no change.
        if (locations.size < 2) {
            // Not enough data yet
            return
        }

        // The last two segments are the growing recorded one and the trailing one-point segment,
        // hence size - 2. With 4 segments, index 2 grows and index 3 is rewritten; with an empty
        // path the index is -2, nothing exists there, and both segments are appended.
        val trackSegmentCount = track.path?.segments?.size ?: 0
        val lastSegmentIndex = trackSegmentCount - 2
        // Capped, so a location list shorter than the stored baseline still gives a count within
        // range.
        val lastStoredLocationCount = (latestLocations?.size ?: 0).coerceAtMost(locations.size)
        // Takes the locations since the baseline plus the last baseline location, so the segment
        // starts where the previous one ended. Example: a baseline of 10 and 15 locations now give
        // takeLast(6), indexes 9 to 14; with no baseline, takeLast(size + 1) returns the whole
        // list.
        val newLocations =
            locations.takeLast(
                locations.size - lastStoredLocationCount + 1
            )
        var minAltitude: Double? = null
        var maxAltitude: Double? = null
        var maxSpeed: Float? = null
        val coordinates: MutableList<ApiLocation> = ArrayList()
        val timestamps: MutableList<Long?> =
            ArrayList()
        var hasMockLocation = false
        // Collects, for these locations only, a mock flag, the coordinates, timestamps (null when
        // not positive), the altitude range and the top speed; values a location lacks are
        // skipped.
        for (location in newLocations) {
            hasMockLocation = hasMockLocation || location.isFromMockProvider
            coordinates.add(location.toGeoJsonCoordinate())
            val timestamp = location.time
            timestamps.add(
                if (timestamp > 0) timestamp
                else null
            )
            if (location.hasAltitude()) {
                minAltitude =
                    if (minAltitude == null) location.altitude
                    else min(minAltitude, location.altitude)
                maxAltitude =
                    if (maxAltitude == null) location.altitude
                    else max(maxAltitude, location.altitude)
            }
            if (location.hasSpeed()) {
                maxSpeed =
                    if (maxSpeed == null) location.speed
                    else max(maxSpeed, location.speed)
            }
        }

        // Looks at the segment before the growing one; for the first segment getOrNull(-1) is null
        // and nothing is prepended. Otherwise its last coordinate is prepended when it lies
        // farther than 0.1 by distanceTo from the first new coordinate, so the lines join.
        track
            .path
            ?.segments
            ?.getOrNull(lastSegmentIndex - 1)
            ?.asGeoJson()
            ?.joinedCoordinates()
            ?.lastOrNull()
            ?.let { lastPointOfPreviousSegment ->
                coordinates
                    .firstOrNull()
                    ?.let { firstPointOfNewSegment ->
                        if (lastPointOfPreviousSegment.distanceTo(
                                firstPointOfNewSegment
                            ) > 0.1f
                        ) {
                            // Insert the last point of the previous segment at the beginning of the new segment
                            // so that the lines match up
                            coordinates.add(
                                0,
                                lastPointOfPreviousSegment
                            )
                        }
                    }
            }
        // Per-segment ascent, descent, length and duration are track totals minus the totals
        // captured at the segment start; without a baseline they equal the totals.
        val latestAscent = latestBundle?.totalAscent?.toInt() ?: 0
        val latestDescent = latestBundle?.totalDescent?.toInt() ?: 0
        val latestDistance = latestBundle?.totalDistance?.toInt() ?: 0
        val latestDuration =
            latestBundle?.let { Units.durationUnits.millisToMinutes(it.trackedMilliseconds) } ?: 0.0
        val latestMovedMilliseconds = latestBundle?.movedMilliseconds ?: 0L
        val latestMovedDistance = latestBundle?.movedDistance ?: 0.0
        // Moving time since the segment start. The average speed divides the moved distance since
        // then by that time in seconds and is converted to km/h below.
        val movedMilliseconds = routeCourseManager.getLatestData().movedMilliseconds - latestMovedMilliseconds
        val latestSpeed = (routeCourseManager.getLatestData().movedDistance - latestMovedDistance) /
            Units.durationUnits.millisToSeconds(movedMilliseconds)
        // Stored as the meta of the segment's feature collection. Speeds are converted from m/s to
        // km/h, moving time is in minutes, and the altitude and speed extremes are null when no
        // location in the batch carried them.
        val extraProperties: Map<String, Any?> = mapOf(
            "ascent" to track.metrics?.elevation?.let { it.ascent - latestAscent },
            "descent" to track.metrics?.elevation?.let { it.descent - latestDescent },
            "length" to track.metrics?.let { it.length - latestDistance },
            "duration" to track.metrics?.duration?.let { it.minimal - latestDuration },
            "movingTime" to Units.durationUnits.millisToMinutes(movedMilliseconds),
            "averageSpeed" to Units.speedUnits.metersPerSecondToKilometersPerHour(latestSpeed),
            "minAltitude" to minAltitude,
            "maxAltitude" to maxAltitude,
            "maxSpeed" to maxSpeed?.let { Units.speedUnits.metersPerSecondToKilometersPerHour(it.toDouble()) }
        )
        val segmentLineString =
            LineString
                .builder()
                .coordinates(coordinates)
                .build()
        val segmentFeature = segmentLineString.asFeature(buildExtraProperties(timestamps))
        val segmentFeatureCollection =
            GeoJsonFeatureCollection
                .builder()
                .features(
                    listOf(segmentFeature)
                )
                .set("meta", extraProperties)
                .build()
        // An existing segment at that index is rebuilt from the new collection with newBuilder.
        // Otherwise a new recorded segment starts at the first new location and its address is
        // resolved; the branch without a point is reached only when newLocations is empty.
        val previousSegmentUpdate =
            track
                .path
                ?.segments
                ?.getOrNull(lastSegmentIndex)
        val wasNewSegment = previousSegmentUpdate == null
        val segmentUpdate =
            previousSegmentUpdate?.let {
                it
                    .newBuilder()
                    .from(segmentFeatureCollection)
                    .build()
            }
                ?: (newLocations
                    .firstOrNull()
                    ?.let { newLocation ->
                        Segment
                            .builder()
                            .from(segmentFeatureCollection)
                            .meta(
                                Segment.Meta
                                    .builder()
                                    .point(
                                        newLocation.toGeoJsonCoordinate()
                                    )
                                    .inputType(
                                        InputType.RECORDED
                                    )
                                    .build()
                            )
                            .build()
                            ?.also { resolveAddress(it, newLocation) }
                    }
                    ?: Segment
                        .builder()
                        .from(segmentFeatureCollection)
                        .meta(
                            Segment.Meta
                                .builder()
                                .point(null)
                                .inputType(InputType.RECORDED)
                                .build()
                        )
                        .build())
        // The trailing one-point segment holds only the latest coordinate and its timestamp and is
        // rewritten on every update; saveTrack drops it when it adds nothing.
        val fakeSegmentLineString =
            LineString
                .builder()
                .coordinates(
                    listOfNotNull(coordinates.lastOrNull())
                )
                .build()
        val fakeSegmentFeature =
            fakeSegmentLineString.asFeature(
                buildExtraProperties(
                    listOfNotNull(timestamps.lastOrNull())
                )
            )
        val fakeSegmentFeatureCollection =
            GeoJsonFeatureCollection
                .builder()
                .features(
                    listOf(fakeSegmentFeature)
                )
                .build()
        val fakeSegmentUpdate =
            Segment
                .builder()
                .from(fakeSegmentFeatureCollection)
                .meta(
                    Segment
                        .Meta
                        .builder()
                        .point(coordinates.lastOrNull())
                        .inputType(InputType.RECORDED)
                        .build()
                )
                .build()
        // For a new segment both are appended; otherwise both slots are replaced in place, so the
        // segment count stays the same.
        val trackUpdate =
            if (wasNewSegment) {
                track
                    .path
                    .toPathBuilder()
                    .add(segmentUpdate)
                    .add(fakeSegmentUpdate)
                    .build()
            } else {
                track
                    .path
                    .toPathBuilder()
                    .replace(
                        lastSegmentIndex,
                        segmentUpdate
                    )
                    .replace(
                        lastSegmentIndex + 1,
                        fakeSegmentUpdate
                    )
                    .build()
            }
        // Besides the path, the update sets containsMockLocation for this batch and rawGeoJson as
        // a line of all the manager's original locations. It also takes the track point from the
        // new segment's start when the track has none yet.
        trackLiveDataHolder
            ?.update(
                track
                    .newBuilder()
                    .path(
                        trackUpdate
                    )
                    .set("containsMockLocation", hasMockLocation)
                    .set("rawGeoJson",
                        LineString
                            .builder()
                            .coordinates(
                                routeCourseManager
                                    .getOriginalLocations()
                                    .map {
                                        it
                                            .toGeoJsonCoordinate()
                                    }
                            )
                            .build()
                    )
                    .point(
                        (if (track.point == null && wasNewSegment) segmentUpdate.meta.point
                        else track.point)
                    )
                    .build()
            )

        // A pause segment is closed by starting a new segment
        if ((segmentLineString.coordinates?.size ?: 0) >= 2 && segmentUpdate.meta?.isPauseSegment == true) {
            // A pause segment is closed as soon as it has two coordinates, so it spans only from
            // the last location before the split to the first batch recorded after resuming.
            startNewSegment()
        }
    }

    /**
     * Updates the track metrics from the passed data and saves the track periodically.
     *
     * @see DataCollector.TrackingListener.onDataUpdated
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        val liveData =
            trackLiveDataHolder ?: return
        val track = liveData.value ?: return
        val trackPath = track.path ?: return
        // Nothing is updated until a track with at least one segment is loaded.
        if (trackPath.segments.isNullOrEmpty()) {
            return
        }

        // Update metrics
        val metricsModifier =
            track
                .metrics
                .toMetricsBuilder()
                .length(
                    data.totalDistance.roundToInt()
                )
                .duration(
                    Duration
                        .builder()
                        .minimal(
                            Units.durationUnits.millisToMinutes(
                                data.trackedMilliseconds
                            )
                        )
                        .build()
                )
                .elevation(
                    Elevation
                        .builder()
                        .ascent(data.totalAscent.toInt())
                        .descent(data.totalDescent.toInt())
                        .maxAltitude(data.maxAltitude.toInt())
                        .minAltitude(data.minAltitude.toInt())
                        .build()
                )
                .build()
        // Sampled before the update, so isInitialSave is true only on the update that makes the
        // loader report loaded.
        val hadData = hasTrackData()
        // Update the short text
        trackLiveDataHolder?.update(
            track
                .newBuilder()
                .texts(
                    track
                        .texts
                        .toTextsBuilder()
                        .shortText(createDebugText(data))
                        .build()
                )
                .metrics(metricsModifier)
                .build()
        )

        val isInitialSave = !hadData && hasTrackData()
        // Every two (whole) minutes: Save!
        val saveByDuration = data.recordedMilliseconds / 1000 % 120
        // Saves on the initial load and whenever the whole recorded seconds are a multiple of 120.
        // Example: 240_500 ms gives 240 % 120 = 0 and saves; 240_900 ms falls in the same second
        // and savedOnce skips it; 241_100 ms gives 1 and resets savedOnce. The first second, 0 to
        // 999 ms, also counts as 0.
        val saveTrack =
            isInitialSave || saveByDuration == 0L
        if (saveTrack) {
            if (isInitialSave) {
                Logger.debug(
                    "javaClass",
                    "Initial save of the track object"
                )
            }
            // Also guards the initial save, so an initial save that falls in a two-minute second
            // does not save twice.
            if (!savedOnce) {
                saveTrack(false, null)
                savedOnce = true
            }
        } else {
            // Any update outside a save second re-arms the next save.
            savedOnce = false
        }
    }

    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        // Losing the route removes the template, which also clears the route matcher; a changed
        // but non-null route keeps the template.
        if (newRoute == null) {
            resetTemplate()
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Ignored
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // Ignored
    }

    override fun onGPSSignalStateChanged(
        gpsSignalMissing: Boolean,
        gpsEnabled: Boolean
    ) {
        // Ignored
    }

    /**
     * Tidies the path and saves it through the repository loader; nothing happens before a track
     * with a path is loaded.
     */
    private fun saveTrack(
        forceSync: Boolean = false,
        editCompletion: (() -> Unit)? = null
    ) {
        trackLiveDataHolder?.value?.let { track ->
            track.path?.let { geoJson ->
                val modifier = geoJson.newBuilder()
                // Both values below hold the full coordinate list of the last and of the
                // second-to-last segment.
                val lastSegmentIndex = (geoJson.segments?.size ?: 0) - 1
                val lastPointOfLastSegment =
                    geoJson
                        .segments
                        ?.getOrNull(lastSegmentIndex)
                        ?.asGeoJson()
                        ?.joinedCoordinates()
                val lastPointOfPreviousSegment =
                    geoJson
                        .segments
                        ?.getOrNull(lastSegmentIndex - 1)
                        ?.asGeoJson()
                        ?.joinedCoordinates()
                // The trailing segment is dropped only when there are more than two segments, both
                // last segments are single points and those points lie within 0.1 by distanceTo;
                // for example right after startNewSegment with no movement since.
                if (lastSegmentIndex > 1 && lastPointOfLastSegment?.size == 1 && lastPointOfPreviousSegment?.size == 1) {
                    // The last segment only contains the (auto-generated) fake segment, check if that one
                    // is giving no value and remove it
                    if (lastPointOfLastSegment
                            .first()
                            .distanceTo(
                                lastPointOfPreviousSegment.first()
                            ) <= 0.1f
                    ) {
                        modifier.remove(lastSegmentIndex)
                    }
                }
                // Marks the path as recorded. The update below also applies the current category
                // and keeps the track's bbox when the path has none.
                modifier.meta(
                    geoJson
                        .meta
                        .toPathMetaBuilder()
                        .inputType(
                            InputType.RECORDED
                        )
                        .build()
                )
                trackLiveDataHolder?.update(
                    track
                        .newBuilder()
                        .category(
                            category
                        )
                        .bbox(
                            geoJson.bbox ?: track.bbox
                        )
                        .path(
                            modifier.build()
                        )
                        .build()
                )
                // Saved after the update above; forceSync and the completion are passed straight
                // to the loader.
                trackLiveDataHolder?.save(
                    forceSync,
                    editCompletion
                )
            }
        }
    }

    private fun resolveAddress(
        segmentToResolve: Segment,
        location: Location
    ) {
        // The lookup runs as a block through the client's util request and delivers its result
        // asynchronously; a null result falls back to an address built from the location itself.
        oaxClient
            .util()
            .block(Block<GeoAddress?> { geoPlaceResolver.lookup(location) })
            .async { addressResult: GeoAddress? ->
                var addressResultFixed = addressResult
                if (addressResultFixed == null) {
                    addressResultFixed = GeoAddress(location)
                }
                // The track is read again when the result arrives and the segment located by id,
                // since segments may have been added or replaced meanwhile; an unknown id ends the
                // callback without change.
                trackLiveDataHolder?.value?.let { track ->
                    track.path?.let { geoJson ->
                        val segmentIndex = geoJson.indexOfSegment(segmentToResolve.id)
                        if (segmentIndex == -1) {
                            return@async
                        }
                        // An existing segment title wins over the address title; point and address
                        // are overwritten with the looked-up location.
                        geoJson.segments[segmentIndex]?.let { segment ->
                            val modifier = segment
                                .newBuilder()
                                .meta(
                                    segment.meta
                                        .toMetaBuilder()
                                        .title(
                                            segment.meta?.title
                                                ?: addressResultFixed.title()
                                        )
                                        .point(location.toGeoJsonCoordinate())
                                        .address(
                                            addressResultFixed.toApiAddress()
                                        )
                                        .build()
                                )
                                .build()
                            // A resolved point on the first segment also becomes the track point
                            // when the track has none.
                            trackLiveDataHolder?.update(
                                track
                                    .newBuilder()
                                    .path(
                                        geoJson
                                            .newBuilder()
                                            .replace(
                                                segmentIndex,
                                                modifier
                                            )
                                            .build()
                                    )
                                    .point(
                                        if (track.point == null && segmentIndex == 0)
                                            modifier.meta.point
                                        else track.point
                                    )
                                    .build()
                            )
                        }
                    }
                }
            }
    }

    /**
     * Recovers the previous [DataCollectorBundle] from the saved [Track] object and adds the track locations.
     *
     * @param track  A freshly loaded [Track] object
     * @param source The latest [DataCollector.TrackingState] before the track object was reloaded.
     */
    private fun recoverState(
        track: Track,
        source: DataCollector.TrackingState
    ) {
        // Flattens all path coordinates into Android locations, in path order; these seed the
        // manager's location history.
        val locations: MutableList<Location> =
            track
                .path
                ?.asGeoJson()
                ?.joinedCoordinates()
                ?.map { it.toAndroidLocation() }
                ?.toMutableList()
                ?: mutableListOf()
        // Totals come from the saved path summary, with missing altitude and speed extremes set to
        // 0; rates, acceleration, GPS and pause fields start at zero.
        val bundle = DataCollectorBundle()
        bundle.totalAscent = track.path.meta.summary.ascent
        bundle.totalDescent = track.path.meta.summary.descent
        bundle.totalDistance = track.path.meta.summary.length
        bundle.minAltitude = track.path.meta.summary.minAltitude ?: 0.0
        bundle.maxAltitude = track.path.meta.summary.maxAltitude ?: 0.0
        // Current altitude and bearing come from the last location that has them, else 0.
        bundle.currentAltitude =
            locations
                .findLast { it.hasAltitude() }
                ?.altitude ?: 0.0
        bundle.currentSpeed = 0.0
        bundle.maxSpeed = track.path.meta.summary.maxSpeed ?: 0.0
        bundle.averageSpeed = 0.0
        bundle.totalAverageSpeed = 0.0
        bundle.acceleration = 0.0
        bundle.minutesPerMeter = 0.0
        bundle.averageMinutesPerMeter = 0.0
        bundle.metersPerMinute = 0.0
        bundle.averageMetersPerMinute = 0.0
        bundle.climbRate = 0.0
        bundle.bearing =
            locations
                .findLast { it.hasBearing() }
                ?.bearing ?: 0f
        // Summary durations are in minutes and converted back to milliseconds; a missing moving
        // time counts as 0.
        bundle.trackedMilliseconds =
            Units
                .durationUnits
                .minutesToMillis(
                    track.path.meta.summary.duration
                )
        bundle.movedMilliseconds =
            Units
                .durationUnits
                .minutesToMillis(
                    track.path.meta.summary.movingTime ?: 0.0
                )
        bundle.pausedMilliseconds = 0
        bundle.gpsAccuracy = 0f
        bundle.gpsSignalStrength = 0
        // The position is the last recorded location, or 0.0 for both when the path is empty.
        bundle.latitude = locations.lastOrNull()?.latitude ?: 0.0
        bundle.longitude = locations.lastOrNull()?.longitude ?: 0.0
        // Passes the rebuilt bundle, the locations and the given state to the manager; track()
        // uses PAUSED.
        routeCourseManager.recoverState(
            bundle,
            locations,
            source
        )
    }

    private fun createDebugText(data: DataCollectorBundle): String? {
        // Returns text only when the app config has debug enabled; otherwise null is passed as the
        // short text on every data update.
        if (appState?.isDebugEnabled() == true) {
            // Shown as a percentage: for example 50 ascent over 1000 distance gives 0.05, printed
            // as 5.00 %.
            val ascentPerDistanceFactor =
                data.totalAscent / data.totalDistance
            return "TotalDistance: " + data.totalDistance.formatRounded() +
                " m" +
                "\nTotalAscent: " + data.totalAscent.formatRounded() +
                " m" +
                "\nTotalDescent: " + data.totalDescent.formatRounded() +
                " m" +
                "\nMinAltitude: " + data.minAltitude.formatRounded() +
                " m" +
                "\nMaxAltitude: " + data.maxAltitude.formatRounded() +
                " m" +
                "\nAverageSpeed: " + Units.speedUnits.metersPerSecondToKilometersPerHour(data.averageSpeed).formatDecimals(
                2
            ) + " km/h" +
                "\nMaxSpeed: " + Units.speedUnits.metersPerSecondToKilometersPerHour(data.maxSpeed) +
                " km/h" +
                "\nAscentPerDistance: " + (ascentPerDistanceFactor * 100.0).formatDecimals(2) + " %"
        }
        return null
    }

    /** Represents a edit event  */
    enum class EditEvent {
        /**
         * Open edit track UI
         */
        EDIT_TRACK
    }

    /** Represents the different possible template mode states.  */
    enum class TemplateMode {
        /**
         * The track does not use a template
         */
        NONE,

        /**
         * The track follows a predefined path.
         */
        TEMPLATE,

        /**
         * The track follows a predefined path that is loaded as navigation data.
         */
        NAVIGATION
    }

    /**
     * Loads the template object with the given `templateId` together with its category.
     * In [TemplateMode.NAVIGATION] the template is loaded as navigation data.
     *
     * @param application       The application context
     * @param templateMode      The [TemplateMode] mode to load
     * @param templateId        The `id` to load
     * @param isReplaceExisting `true` to delete the template object from the local repository after loading
     */
    private class TemplateLoader(
        application: Application,
        val templateMode: TemplateMode,
        val templateId: String,
        private val isReplaceExisting: Boolean
    ) :
        BroadcastLiveData<TemplateData?>(application) {

        /**
         * Each load runs the whole chain again: the routing sources of the selected map, the
         * object, its routing category tree and the template geometry. The result, or null on any
         * failing step, is posted as the value.
         */
        override fun load() {
            // Set only when route matching and debug are both enabled; when set, the input route,
            // profile, speed and sources are attached to the result.
            var inputGeoJson: GeoJson? = null
            // No request starts until the selected map's routing sources arrive; without a
            // selector or a selected map no value is posted.
            observeRoutingSources { mapSources: Set<RoutingModule.RoutingSource> ->
                oaxClient.contents()
                    .loadOoi(templateId)
                    .chain { ooi: OoiDetailed ->
                        oaxClient.routing()
                            .loadTree(ooi.type)
                            .transform { categoryTree: CategoryTree ->
                                Pair(
                                    ooi,
                                    categoryTree
                                )
                            }
                    }
                    .chain { result: Pair<OoiDetailed, CategoryTree> ->
                        val geoJson: GeoJson = when (result.first.type) {
                            // Only tours and tracks give a usable path; any other type resolves to
                            // a null result, posted as a null value.
                            OoiType.TOUR -> {
                                (result.first as Tour).path.asGeoJson()
                            }
                            OoiType.TRACK -> {
                                (result.first as Track).path.asGeoJson()
                            }
                            else -> {
                                return@chain ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(null)
                            }
                        }
                        // The object's own category must be found in the routing tree for its
                        // type; otherwise the result is null as well.
                        result
                            .second
                            .findCategory(
                                result.first.category.id
                            )
                            ?.let { category: CategoryTree ->
                                if (RouteMatchingSettings.isEnabled(getApplication()) && OAApplication.appConfig(
                                        getApplication()
                                    )?.isDebugEnabled() == true
                                ) {
                                    inputGeoJson = geoJson
                                }
                                // NAVIGATION routes the template through the navigation service;
                                // any other mode uses the path itself after normalizing its
                                // GeoJson types.
                                if (templateMode === TemplateMode.NAVIGATION) {
                                    oaxClient.navigation()
                                        .let { navigation ->
                                            var noTimeout = TimeUnit.SECONDS.toMillis(60)
                                            // Sets connect, write and read timeouts of 60 seconds
                                            // on the navigation configuration before the request.
                                            navigation.configuration = (
                                                navigation
                                                    .configuration
                                                    .newBuilder()
                                                    .connectTimeout(noTimeout)
                                                    .writeTimeout(noTimeout)
                                                    .readTimeout(noTimeout)
                                                    .build()
                                            )
                                            // Routing profile and default speed come from the
                                            // template's category, the sources from the selected
                                            // map, and snapping is skipped when the app config
                                            // requests it.
                                            val query =
                                                NavigationQuery
                                                    .builder()
                                                    .sources(mapSources)
                                                    .profile(category.routing?.routingProfile)
                                                    .speed(category.routing?.speed?.default)
                                                    .skipSnapToNetwork(
                                                        OAApplication.appConfig(
                                                            getApplication().applicationContext
                                                        )?.skipSnapToNetwork() == true
                                                    )
                                                    .fallbackLanguageCode(
                                                        NavigationUtils.fallbackLanguage(getApplication())
                                                    )
                                                    .build()
                                            // Own content that is unsynced and contains crossing
                                            // features is routed from its local GeoJson with
                                            // snapping skipped; all other content is loaded by
                                            // object id with the query as built.
                                            if (RepositoryManager
                                                    .instance(getApplication())
                                                    .utils()
                                                    .isOwnedContent(
                                                        result.first
                                                    )
                                            ) {
                                                // Unsynced own content with crossing features is loaded from its
                                                // GeoJson without snapping to the network
                                                if (RepositoryManager
                                                        .instance(getApplication())
                                                        .utils()
                                                        .isUnsyncedContent(
                                                            result.first
                                                        ) &&
                                                    NavigationUtils.containsCrossingFeatures(
                                                        geoJson
                                                    )
                                                ) {
                                                    return@let navigation
                                                        .loadNavigationGeoJson(
                                                            geoJson,
                                                            query
                                                                .newBuilder()
                                                                .skipSnapToNetwork(true)
                                                                .build()
                                                        )
                                                        .transform {
                                                            Pair(
                                                                it,
                                                                category
                                                            )
                                                        }
                                                }
                                                navigation
                                                    .loadNavigationGeoJson(
                                                        result.first.id,
                                                        query
                                                    )
                                                    .transform { navigationGeoJson: GeoJsonFeatureCollection ->
                                                        Pair(
                                                            navigationGeoJson,
                                                            category
                                                        )
                                                    }
                                            } else {
                                                navigation
                                                    .loadNavigationGeoJson(
                                                        result.first.id,
                                                        query
                                                    )
                                                    .transform { navigationGeoJson: GeoJsonFeatureCollection ->
                                                        Pair(
                                                            navigationGeoJson,
                                                            category
                                                        )
                                                    }
                                            }
                                        }
                                } else {
                                    // Normalize GeoJson types
                                    ResultRequest(
                                        Pair(
                                            GeoJsonUtils.normalize(geoJson),
                                            category
                                        )
                                    )
                                }
                            }
                            ?: ResultRequest<Pair<GeoJsonFeatureCollection, CategoryTree>>(
                                null
                            )
                    }
                    .async { webserviceResult: Pair<GeoJsonFeatureCollection, CategoryTree>? ->
                        if (webserviceResult?.first == null) {
                            // Some error while loading the data from the web service
                            value = null
                            return@async
                        }
                        // From here the result is complete. In debug route matching mode the input
                        // route, profile, speed and comma-separated sources are attached as
                        // properties, then the TemplateData is posted.
                        var featureCollection: GeoJsonFeatureCollection = webserviceResult.first
                        val categoryTree: CategoryTree = webserviceResult.second
                        inputGeoJson?.let { geoJson ->
                            featureCollection = featureCollection
                                .newBuilder()
                                .set("inputRoute", geoJson)
                                .set("inputProfile", categoryTree.routing?.routingProfile)
                                .set("inputSpeed", categoryTree.routing?.speed?.default)
                                .set("inputSources", mapSources.joinToString(",") { it.mRawValue })
                                .build()
                        }
                        value = TemplateData(featureCollection, categoryTree)

                        // With isReplaceExisting, the id is deleted from both the local track and
                        // the local tour repositories after posting; both deletes run without a
                        // listener and regardless of the object's type.
                        if (isReplaceExisting) {
                            RepositoryManager
                                .instance(getApplication())
                                .tracks
                                .deleteByIds(CollectionUtils.wrap(templateId))
                                ?.async(null)

                            RepositoryManager
                                .instance(getApplication())
                                .tours
                                .deleteByIds(CollectionUtils.wrap(templateId))
                                ?.async(null)
                        }
                    }
            }
        }

        /**
         * Retrieves the routing sources of the selected map.
         *
         * @param callback Called with the loaded [RoutingModule.RoutingSource]s
         */
        private fun observeRoutingSources(callback: (Set<RoutingModule.RoutingSource>) -> Unit) {
            // Reads the user's current map selection; the callback receives the routing sources of
            // the selected map and is skipped when there is no selector or no map.
            UserMapLiveData
                .getInstance(getApplication())
                .observeOnce(Observer { mapSelector: MapSelector? ->
                    mapSelector?.createSelectedMap(getApplication())?.let { selectedMap ->
                        callback(selectedMap.toRoutingSources())
                    }
                })
        }
    }

    /**
     * Holder class for the loaded template [GeoJsonFeatureCollection] and its [CategoryTree].
     */
    class TemplateData(
        val featureCollection: GeoJsonFeatureCollection,
        val category: CategoryTree
    )

    /**
     * Value pushed by the mediator: the recorded track, null until loaded, and the current
     * template collection, null without a template.
     */
    class TrackTemplatePair(
        val track: Track?,
        val template: GeoJsonFeatureCollection?
    )

    companion object
}
