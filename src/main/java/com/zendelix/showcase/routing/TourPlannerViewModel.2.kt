/*
 * Backs an interactive tour editor: loadTour attaches a repository loader, and the edit methods
 * add, move, split, merge and remove segments of the tour path. Most edits first call
 * snapshotTour, which pushes the current path and routing settings onto the undo stack. They then
 * pass the changed path to updateTourPath, which rebuilds the tour through TourSegmentEditor and
 * stores it in the loader. Routing runs in SegmentRouteTask, which copies the path at start,
 * routes the given indices in order against routingSources, and merges the result into whatever
 * the path has become. The category, routing profile and speeds are shared state that routing
 * reads and every undo entry records.
 */
package com.zendelix.showcase.routing

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.RoutingMode
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.livedata.CameraTargetHolder
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.TourRepositoryLoader
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.viewmodel.MapSnippetViewModel
import com.zendelix.showcase.viewmodel.MapSnippetViewModel.CameraTarget
import com.zendelix.showcase.viewmodel.MapSnippetViewModel.LoadState
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.membership.collectRoutingSources
import com.zendelix.showcase.framework.membership.getFirstSegmentIndexWithId
import com.zendelix.showcase.framework.membership.getTitle
import com.zendelix.showcase.framework.membership.isAllowedToSync
import com.zendelix.showcase.framework.membership.isWaypoint
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.setAllowedToSync
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.membership.toCoordinateString
import com.zendelix.showcase.framework.membership.withRouting
import com.zendelix.showcase.map.layers.MapLayerStore
import com.zendelix.showcase.map.layers.MapSelector
import com.zendelix.showcase.utils.LayoutUtils

import java.text.DateFormat
import java.util.Date
import java.util.Stack

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max

/**
 * Being a preference listener, the view model is passed to MapLayerStore.registerListener in init
 * and unregistered in onCleared; each callback recomputes the routing source groups.
 */
class TourPlannerViewModel(application: Application) : MapSnippetViewModel(application), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Emitted on actions once a save completes. saveTour picks CLOSE or EDIT_TOUR from
     * closeOnSave. saveTourAndNavigate picks the NAVIGATION or USE_AS_TEMPLATE pair, using the
     * DISCARD variant when newTour is true.
     */
    enum class SaveAction {
        CLOSE, EDIT_TOUR, NAVIGATION, NAVIGATION_DISCARD, USE_AS_TEMPLATE, USE_AS_TEMPLATE_DISCARD
    }

    /**
     * Posted from the routing background thread when no source group returns a route; the
     * NO_NETWORK variant is chosen when ConnectivityUtils reports no network.
     */
    enum class RoutingError {
        ROUTING_ERROR, ROUTING_ERROR_NO_NETWORK
    }

    /**
     * One undo or redo step. routingSpeed holds the override, which may be null, and
     * defaultRoutingSpeed holds the category default, so restoring an entry reproduces both speed
     * fields exactly.
     */
    class BackStackEntry(
        val path: TourPath,
        val routingCategory: CategoryTree,
        val routingProfile: String,
        val routingSpeed: Double?,
        val defaultRoutingSpeed: Double
    )

    /**
     * Set once by loadTour; later calls return it unchanged, so one view model only ever edits the
     * first tour it was asked for.
     */
    private var tourLiveData: CompositeLiveData<Tour>? = null
    /**
     * Holds the tour being edited; nearly every method returns early while it is null, so loadTour
     * must run before any edit.
     */
    private var tourHolder: TourRepositoryLoader? = null

    /**
     * Address and elevation lookups finish asynchronously, so each callback rebuilds the current
     * path; the new title or altitude then shows up without an undo entry.
     */
    private val pointResolver = LocationInfoCache(application).apply {
        addressCallback = {
            tourHolder?.value?.path?.let { updateTourPath(it) }
        }
        elevationCallback = {
            tourHolder?.value?.path?.let { updateTourPath(it) }
        }
    }

    /**
     * Decides whether new points are routed or joined by straight lines, and which input type the
     * last segment carries; a loaded tour resets it through applyInputType.
     */
    var routingInput: Boolean = true
        private set
    /**
     * Passed to every routing query, and used as the path routing mode when the path meta has
     * none.
     */
    private var routingMode: RoutingMode = RoutingMode.ACTIVITY
    private var routingProfile: String = RoutingModule.DEFAULT_ROUTING.routingProfile
    /**
     * When non-null it takes precedence over routingSpeed in every speed lookup; setCategory
     * clears it, and undo or redo restore it from the entry.
     */
    private var routingSpeedOverride: Double? = null
    /**
     * Default speed of the current category, or the module default when the category has no
     * routing speed.
     */
    private var routingSpeed: Double = RoutingModule.DEFAULT_ROUTING.speed.default

    /**
     * Used until setCategory or selectCategoryForTour replaces it; it carries the module's default
     * routing, so speed, profile and category name resolve before the category tree loads.
     */
    private var category: CategoryTree = CategoryTree.builder()
        .id("5143")
        .title("")
        .ooiType(OoiType.TOUR)
        .routing(RoutingModule.DEFAULT_ROUTING)
        .build()

    /**
     * True only when loadTour got createTour with a non-null id; it makes saveTour emit CLOSE and
     * makes canSave return false.
     */
    private var closeOnSave: Boolean = false

    /**
     * snapshotTour caps this stack at 25 entries, dropping the oldest first.
     */
    private val backStack = Stack<BackStackEntry>()
    /**
     * Cleared by every snapshotTour, so a new edit after undo discards the redo history.
     */
    private val forwardStack = Stack<BackStackEntry>()

    /**
     * Source groups tried in order by loadRoutes. OSM alone is used until observeRoutingSources
     * derives groups from the selected map.
     */
    var routingSources: Array<Array<RoutingModule.RoutingSource>> = arrayOf(
        arrayOf(RoutingModule.RoutingSource.OSM)
    )

    /**
     * Backs actions; the save methods set it either immediately or from the save callback.
     */
    private val actionEvents = CameraTargetHolder<SaveAction>()
    val actions: LiveData<SaveAction>
        get() = actionEvents
    /**
     * Routing runs off the main thread, so routeSegmentAt sets this with postValue rather than
     * value.
     */
    private val errorEvents = CameraTargetHolder<RoutingError>()
    val errors: LiveData<RoutingError>
        get() = errorEvents

    /**
     * Filled by the tree load started in init; selectCategoryForTour does nothing until it has a
     * value.
     */
    private val categoryTreeLive = MutableLiveData<CategoryTree>()
    val categoryTree: LiveData<CategoryTree>
        get() = categoryTreeLive

    /**
     * Republished by setCategory, and by undo or redo only when the restored category differs from
     * the current one.
     */
    private val categoryLive: MutableLiveData<Category> = MutableLiveData<Category>().apply { value = category }

    fun getCategoryLive(): LiveData<Category> = categoryLive

    /**
     * True while undo entries exist; needsRouting also relies on this to tell whether the tour was
     * edited.
     */
    fun canUndo() = backStack.size > 0
    fun canRedo() = forwardStack.size > 0

    /**
     * The tree load and the tour load finish in either order. Both the callback below and
     * TourLoadHandler call selectCategoryForTour, and it only acts once both the tree and the tour
     * are present.
     */
    init {
        oax.routing().loadTree(OoiType.TOUR).async(object : ResultListener<CategoryTree?> {
            override fun onResult(result: CategoryTree?) {
                categoryTreeLive.value = result
                selectCategoryForTour()
            }
        })
        MapLayerStore.registerListener(application, this)
        // Routing sources are read once at start and again on every preference change.
        observeRoutingSources()
    }

    /**
     * Builds one snippet per segment for the list UI. Segments for which the factory returns null
     * are skipped, so the list can be shorter than the path.
     */
    fun buildSnippetList(): List<OoiSnippet> {
        val list = ArrayList<OoiSnippet>()
        val segments = tourHolder?.value?.path?.segments ?: return list
        segments.forEachIndexed { index, segment ->
            // Prefer known ooi snippets
            val ooiSnippet = segment.meta?.ooi?.let { ooi -> snippetSet.find { snippet -> ooi.id == snippet.id } }
            when {
                // A known OOI snippet is copied with the segment id, so a selection in the list
                // maps back to its segment through getFirstSegmentIndexWithId.
                ooiSnippet != null -> list.add(ooiSnippet.newBuilder().id(segment.id).build())
                else -> OoiSnippetFactory.fromSegment(getApplication(), index, segment)?.let {
                    list.add(it)
                }
            }
        }
        return list
    }

    /**
     * Swaps the current state onto the redo stack and restores the top undo entry. The restored
     * path is applied as it was stored, without re-routing.
     */
    fun undo() {
        if (!canUndo()) return
        backStack.pop().let { entry ->
            tourHolder?.value?.path?.let {
                // The current state goes to the redo stack only while a tour path exists; the
                // entry is popped either way.
                forwardStack.push(BackStackEntry(it, category, routingProfile, routingSpeedOverride, routingSpeed))
            }
            val updateTitle = category != entry.routingCategory
            category = entry.routingCategory
            routingProfile = entry.routingProfile
            routingSpeedOverride = entry.routingSpeed
            routingSpeed = entry.defaultRoutingSpeed
            // Settings are restored before the path is applied, so rebuildTour sees the restored
            // category.
            updateTourPath(entry.path)
            if (updateTitle) {
                categoryLive.value = category
            }
        }
    }

    /**
     * Mirror of undo: the current state goes onto the undo stack, without the 25-entry cap that
     * snapshotTour applies.
     */
    fun redo() {
        if (!canRedo()) return
        forwardStack.pop().let { entry ->
            tourHolder?.value?.path?.let {
                backStack.push(BackStackEntry(it, category, routingProfile, routingSpeedOverride, routingSpeed))
            }
            val updateTitle = category != entry.routingCategory
            category = entry.routingCategory
            routingProfile = entry.routingProfile
            routingSpeedOverride = entry.routingSpeed
            routingSpeed = entry.defaultRoutingSpeed
            updateTourPath(entry.path)
            if (updateTitle) {
                categoryLive.value = category
            }
        }
    }

    /**
     * Records the state before an edit and returns the tour that edit should start from; null
     * means no tour is loaded, and callers abort on it.
     */
    private fun snapshotTour(): Tour? {
        val tour = tourHolder?.value ?: return null

        // A tour without a path first gets an empty path applied, so the undo entry and the caller
        // both work on a real path.
        val path = tour.path ?: TourPath.builder().build().also { updateTourPath(it) }
        backStack.push(BackStackEntry(path, category, routingProfile, routingSpeedOverride, routingSpeed))
        forwardStack.clear()

        // Stack index 0 is the oldest entry, so a 26th push drops the earliest step and keeps the
        // 25 newest.
        while (backStack.size > 25) {
            backStack.removeAt(0)
        }
        // Re-read because updateTourPath above may have replaced the tour.
        return tourHolder?.value
    }

    /**
     * All path edits end here. If rebuildTour returns null the tour stays unchanged. Only
     * applyWaypoint passes waypoints.
     */
    private fun updateTourPath(path: TourPath, waypoints: List<Waypoint>? = null) {
        val tour = tourHolder?.value ?: return
        TourSegmentEditor.rebuildTour(getApplication(), tour, path, pointResolver, category, waypoints)?.let {
            tourHolder?.update(it)
        }
    }

    /**
     * Sets the active tour category.
     */
    fun setCategory(category: CategoryTree, settingsOnly: Boolean = false) {
        // settingsOnly skips the snapshot, so choosing the category of a freshly loaded tour
        // creates no undo step.
        val tour: Tour? = if (settingsOnly) tourHolder?.value else snapshotTour()
        tour ?: return
        this.category = category
        // A new category drops any speed override and takes speed and profile from its own
        // routing, falling back to the module default per field.
        this.routingSpeedOverride = null
        this.routingSpeed = category.routing?.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default
        this.routingProfile = category.routing?.routingProfile ?: RoutingModule.DEFAULT_ROUTING.routingProfile
        categoryLive.value = this.category
        // In settings-only mode the path, the stored preference and the routes stay untouched.
        if (settingsOnly) return

        val categoryName = category.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName
        // The path is passed through withRouting with the category name and the new default speed
        // before routed segments are recomputed.
        updateTourPath(tour.path.withRouting(categoryName, routingSpeed))

        // Remembers the category id, which selectCategoryForTour uses for tours whose own category
        // is not in the tree.
        getApplication<Application>()
            .getSharedPreferences("tour_planner_preferences", Context.MODE_PRIVATE)
            ?.edit()
            ?.apply {
                putString("preference_last_category", category.id)
                apply()
            }
        // Re-routes all non-user-input segments, so existing routes follow the new profile and
        // speed.
        routeUnroutedSegments()
    }

    /**
     * Picks a category in this order: the tour's own category, the last used one from preferences,
     * the first child of the first top-level category, and then the first top-level category
     * itself.
     */
    private fun selectCategoryForTour() {
        val tour = tourHolder?.value ?: return
        val routingTree = categoryTree.value ?: return
        routingTree.findCategory(tour.category.id)?.let { setCategory(it, true); return }

        val context = getApplication<Application>()
        context.getSharedPreferences("tour_planner_preferences", Context.MODE_PRIVATE)
            .getString("preference_last_category", null)?.let {
                // setCategory returns Unit, so the inner let is non-null exactly when the stored
                // id was found in the tree; an unknown id falls through to the defaults.
                if (routingTree.findCategory(it)?.let { setCategory(it, true) } != null) return
            }
        (routingTree.categories?.firstOrNull()?.categories?.firstOrNull() ?: routingTree.categories?.firstOrNull())?.let { setCategory(it, true) }
    }

    /**
     * Stamps the current input mode onto the last segment, which holds only the end point and
     * decides how the next leg is built.
     */
    private fun applyInputTypeToLastSegment() {
        val path = tourHolder?.value?.path ?: return
        val segments = path.segments
        if (segments.isNullOrEmpty()) return
        val segment = segments.last()
        val type = if (routingInput) InputType.ROUTING else InputType.MANUAL
        // The path is rewritten only when the type actually differs, which avoids a needless
        // rebuild.
        if (type != segment.meta?.inputType) {
            path.newBuilder()
                .replace(segments.lastIndex, segment.newBuilder().meta(segment.meta.toBuilder().inputType(type).build()).build())
                .build()
                .let { updateTourPath(it) }
        }
    }

    /** A loaded tour keeps the input mode most of its segments were made with. */
    private fun applyInputType() {
        val path = tourHolder?.value?.path ?: return
        if (path.segments.isNotEmpty()) {
            // Any majority other than MANUAL turns routing on. For example, three ROUTING segments
            // and two MANUAL ones give true. An empty path keeps the current mode.
            routingInput = DominantInputType(Ref.ObjectRef<TourPath>().apply { element = path })() != InputType.MANUAL
        }
        applyInputTypeToLastSegment()
    }

    /**
     * Delegates to the loader; it is null before loadTour or while the loader has no id.
     */
    fun tourId(): String? = tourHolder?.tourId()

    /**
     * Not snapshotted, so switching modes is not an undo step; only the last segment's input type
     * is rewritten.
     */
    fun toggleInputType() {
        routingInput = !routingInput
        applyInputTypeToLastSegment()
    }

    /**
     * Returns the first source group that yields routes, together with those routes.
     */
    private fun loadRoutes(
        sources: Array<Array<RoutingModule.RoutingSource>>,
        query: RoutingQuery
    ): Pair<Array<RoutingModule.RoutingSource>, List<GeoJsonFeatureCollection>>? {
        // Each group is one synchronous request, so this must run on SegmentRouteTask's background
        // thread. For groups [[X],[OSM]], OSM is only queried when X returns null or no routes.
        // When every group fails the result is null.
        for (sourceGroup in sources) {
            val routes = oax.routing().loadRoutes(sourceGroup.toList(), query).sync()
            if (routes != null && routes.isNotEmpty()) {
                return Pair(sourceGroup, routes)
            }
        }
        return null
    }

    /**
     * Collects every segment that is not user input and routes those legs in index order with one
     * task.
     */
    private fun routeUnroutedSegments() {
        val tour = tourHolder?.value
        val path = tour?.path ?: TourPath.builder().build()
        // With zero or one segment there is no leg to route, so the path is only rebuilt.
        if (path.segments.size <= 1) {
            updateTourPath(path)
            return
        }
        val unrouted = mutableListOf<Int>()
        path.segments.forEachIndexed { index, segment ->
            if (!TourPathWayTypes.isUserInputSegment(segment)) {
                unrouted.add(index)
            }
        }
        // BUSY is set before the task starts; the task's onPostExecute sets IDLE again.
        loadStateLiveData.value = LoadState.BUSY
        SegmentRouteTask(oax).execute(*unrouted.toTypedArray())
    }

    /**
     * Reverses the tour and routes its segments.
     */
    fun refreshTour() {
        // The snapshot comes first, so the reversal and the re-routing together form one undo
        // step.
        snapshotTour()
        reverseTour()
        routeUnroutedSegments()
    }

    /**
     * Keeps the tour's identity but drops its path, metrics, bbox, clientEdit and point. The
     * result goes straight to the holder without rebuildTour, and the snapshot makes it undoable.
     */
    fun clearTour() {
        val tour = snapshotTour() ?: return
        val cleared = tour.newBuilder()
            .path(TourPath.builder().build())
            .metrics(null)
            .bbox(null)
            .clientEdit(null)
            .point(null)
            .build()
        tourHolder?.update(cleared)
    }

    /**
     * Reverses the tour-path.
     */
    private fun reverseTour() {
        // Paths with one segment or none are left as they are.
        val tour = tourHolder?.value ?: return
        val path = tourHolder?.value?.path ?: return
        if (path.segments.size > 1) {
            val tempSegments: MutableList<Segment> = path.segments.reversed().toMutableList()
            // The original first segment supplies both the input type and the point of the new end
            // segment.
            val type = tempSegments.last().meta.inputType == InputType.ROUTING
            val lastCoordinate = tempSegments.last().point
            // Drops the original last segment, which only held the end point; the new end point is
            // added below.
            tempSegments.removeAt(0)
            // reverse segments
            tempSegments.indices.forEach {
                // Each remaining segment's geometry is reversed, and its meta point is set to the
                // last coordinate of that reversed geometry.
                tempSegments[it] = tempSegments[it].reversed().let {
                    it.newBuilder()
                        .meta(it.meta.toBuilder().point(it.asGeoJson().joinedCoordinates().last()).build())
                        .build()
                }
            }
            tempSegments.add(
                tempSegments.size,
                Segment.builder().from(
                    LineString.builder()
                        .coordinates(CollectionUtils.wrap(lastCoordinate))
                        .build()
                ).meta(
                    Segment.Meta.builder()
                        .inputType(if (type) InputType.ROUTING else InputType.MANUAL)
                        .point(lastCoordinate)
                        .build()
                ).build()
            )
            // Written directly to the holder without rebuildTour; refreshTour then routes the
            // reversed path, which applies it through updateTourPath.
            tourHolder?.update(tour.newBuilder().path(path.newBuilder().segments(tempSegments).build()).build())
        }
    }

    /**
     * Marks the tour as allowed to sync before anything else, so the saved or emitted tour carries
     * that flag.
     */
    fun saveTour() {
        val holder = tourHolder ?: return
        val current = holder.value ?: return
        if (!current.isAllowedToSync()) {
            holder.update(current.newBuilder().setAllowedToSync(true).build())
        }
        val action = if (closeOnSave) SaveAction.CLOSE else SaveAction.EDIT_TOUR
        // An edited tour is saved first and the action is emitted from the save callback; an
        // unchanged tour emits at once.
        if (needsRouting()) {
            loadStateLiveData.value = LoadState.BUSY
            holder.save(false) {
                loadStateLiveData.value = LoadState.IDLE
                actionEvents.value = action
            }
        } else {
            actionEvents.value = action
        }
    }

    /**
     * Same flow as saveTour; the two flags pick one of four actions, for example navigation with
     * newTour true gives NAVIGATION_DISCARD.
     */
    fun saveTourAndNavigate(newTour: Boolean, navigation: Boolean) {
        val holder = tourHolder ?: return
        val current = holder.value ?: return
        if (!current.isAllowedToSync()) {
            holder.update(current.newBuilder().setAllowedToSync(true).build())
        }
        val action = if (navigation) {
            if (newTour) SaveAction.NAVIGATION_DISCARD else SaveAction.NAVIGATION
        } else {
            if (newTour) SaveAction.USE_AS_TEMPLATE_DISCARD else SaveAction.USE_AS_TEMPLATE
        }
        if (needsRouting()) {
            loadStateLiveData.value = LoadState.BUSY
            holder.save(false) {
                loadStateLiveData.value = LoadState.IDLE
                actionEvents.value = action
            }
        } else {
            actionEvents.value = action
        }
    }

    fun needsRouting(): Boolean {
        // True only when the undo stack holds at least one entry and the loader reports the tour
        // loaded. Undoing every edit therefore makes a save skip the write.
        return canUndo() && (tourHolder?.isLoaded ?: false)
    }

    /**
     * Requires a tour id, no work in progress, a session not opened for close-on-save, and a tour
     * whose isValid is true.
     */
    fun canSave(): Boolean {
        return tourHolder?.tourId() != null
                && loadStateLiveData.value != LoadState.BUSY
                && !closeOnSave
                && tourHolder?.value?.isValid == true
    }

    private fun observeRoutingSources() {
        // Reads the selected map once per call; a null selector or a map that cannot be created
        // leaves the previous groups in place.
        UserMapLiveData.getInstance(getApplication()).observeOnce(object : Observer<MapSelector> {
            override fun onChanged(value: MapSelector?) {
                if (value == null) return
                val map = value.createSelectedMap(getApplication()) ?: return

                // OSM is removed from the map's sources, so it appears only as the final fallback
                // group.
                val preferredSources =
                    collectRoutingSources(map).filter { it != RoutingModule.RoutingSource.OSM }

                // Non-OSM sources first, then OSM as fallback if the first doesn't return a route.
                val sources =
                    if (preferredSources.isNotEmpty())
                        // For map sources [X, Y, OSM] this gives [[X, Y], [OSM]]: X and Y are
                        // queried together, and OSM only if they return nothing.
                        arrayOf(preferredSources.toTypedArray(), arrayOf(RoutingModule.RoutingSource.OSM))
                    else
                        arrayOf(arrayOf(RoutingModule.RoutingSource.OSM))

                routingSources = sources
            }
        })
    }

    /**
     * Any changed key triggers a recompute, whether or not it concerns the map.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        observeRoutingSources()
    }

    override fun onCleared() {
        super.onCleared()
        // Undoes the registration from init; the composite is unregistered and pending requests
        // are cancelled after that.
        MapLayerStore.unregisterListener(getApplication(), this)
        tourLiveData?.unregister()
        oax.cancel()
    }

    fun loadTour(tourId: String?, createTour: Boolean): LiveData<Tour> {
        // Repeat calls return the first LiveData, ignoring the new arguments.
        tourLiveData?.let { return it }
        this@TourPlannerViewModel.closeOnSave = createTour && tourId != null

        val defaultTourTitle =
            FormattedText.createResource(getApplication(), R.string.default_tour_title)
                .withFirst(DateFormat.getDateTimeInstance().format(Date()))
                .text
        // Defaults handed to the loader. The title embeds the current date and time in the default
        // locale format, and the category is whatever is current at this moment, which may still
        // be the initial one.
        val bundle = Bundle().apply {
            putString("title", defaultTourTitle)
            putString("category_title", category.title)
            putString("category_id", category.id)
            putBoolean("allowed_to_sync", false)
            putBoolean("is_plan", true)
        }

        TourRepositoryLoader(getApplication(), tourId, bundle).let { loader ->
            tourHolder = loader
            // TourLoadHandler receives every value the loader delivers and decides what the
            // composite passes on.
            CompositeLiveData<Tour>(getApplication()).apply {
                addSource(loader, TourLoadHandler(this, this@TourPlannerViewModel, loader))
                register()
            }.let {
                tourLiveData = it
                return it
            }
        }
    }

    fun onCoordinateSuggestion(coordinateSuggestion: CoordinateSuggestion) {
        // The point is appended first; the snippet is then matched to it by segment id.
        val segment = appendSegment(coordinateSuggestion.point) ?: return
        loadStateLiveData.value = resolveSnippetState(segment.id, OoiSnippetFactory.fromCoordinateSuggestion(coordinateSuggestion))
    }

    fun onLocationSuggestion(locationSuggestion: LocationSuggestion) {
        val segment = appendSegment(locationSuggestion.point) ?: return
        loadStateLiveData.value = resolveSnippetState(segment.id, OoiSnippetFactory.fromLocationSuggestion(locationSuggestion))
    }

    /**
     * Suggestions without a point are ignored. The segment is appended at once and the snippet is
     * loaded asynchronously.
     */
    fun onOoiSuggestion(ooiSuggestion: OoiSuggestion) {
        val coordinate = ooiSuggestion.point ?: return
        val segment = appendSegment(coordinate) ?: return
        loadStateLiveData.value = LoadState.BUSY
        oax.contents().loadOoiSnippet(ooiSuggestion.id).async(object : ResultListener<OoiSnippet?> {
            override fun onResult(result: OoiSnippet?) {
                if (result != null) {
                    snippetSet.add(result)
                }

                // Applied by segment id, so a point moved or reordered in the meantime is still
                // found; a null snippet still triggers routing.
                loadStateLiveData.value = resolveSnippetState(segment.id, result)
            }
        })
    }

    /**
     * Add or extend the tour-path.
     */
    fun addPoint(
        coordinate: ApiLocation,
        snippet: OoiSnippet? = null,
        index: Int? = null,
        routing: Boolean = routingInput
    ) {
        val path = tourHolder?.value?.path

        // True when manual drawing continues from a manual segment that is not a waypoint; in that
        // case the tap extends the freehand line instead of creating a segment.
        val lastSegmentIsRoute: Boolean = (
                /* Extend the last segment if:
                 * - no index is given and routing is off
                 * - there are more than 1 segments
                 * - second last is user input
                 * - last is user input
                 * - last is no waypoint
                */
                index == null && !routing
                        && path != null && path.segments.size > 1
                        && TourPathWayTypes.isUserInputSegment(path.segments[path.segments.size - 2])
                        && TourPathWayTypes.isUserInputSegment(path.segments.last())
                        && !path.segments.last().isWaypoint()
                )

        if (lastSegmentIsRoute) {
            // Move the last point instead of adding a new one
            val lastSegmentId = path!!.segments.last().id
            val lastPoint = coordinate
            // Moves the end point to the tap. The routing task then rebuilds the previous manual
            // line as its start, its old coordinates and the new end, so each tap adds a vertex
            // rather than a segment.
            routeSegmentTo(lastSegmentId, lastPoint, appendPoint = false)
            return
        }

        // Inserts at the given index, or appends when the index is null.
        val segment = appendSegment(coordinate, index, routing) ?: return

        // BUSY when resolveSnippetState started routing, IDLE otherwise.
        loadStateLiveData.value = resolveSnippetState(segment.id, snippet)
    }

    /**
     * Adds a point to the tour-path.
     */
    private fun appendSegment(location: ApiLocation, index: Int? = null, routing: Boolean = routingInput): Segment? {
        // Snapshotting here makes every added point its own undo step.
        val tour = snapshotTour() ?: return null
        val path = tour.path ?: return null
        val inputType = if (routing) InputType.ROUTING else InputType.MANUAL
        // A new segment is a single-point line carrying the chosen input type; the routing task
        // later gives it a route.
        val segment = Segment.builder()
            .from(
                LineString.builder()
                    .coordinates(CollectionUtils.wrap(location))
                    .build()
            )
            .meta(
                Segment.Meta.builder()
                    .inputType(inputType)
                    .point(location)
                    .build()
            ).build()
        // With an index, the segment is inserted before the one currently at that position.
        updateTourPath(if (index != null) path.newBuilder().add(index, segment).build() else path.newBuilder().add(segment).build())

        return segment
    }

    /**
     * Updates the meta-data of the tour-path for the given segment and starts routing.
     */
    private fun resolveSnippetState(segmentId: String, ooiSnippet: OoiSnippet?): LoadState {
        // Returns IDLE whenever the segment is no longer in the path, for example after an undo
        // while the snippet was loading.
        val tour = tourHolder?.value ?: return LoadState.IDLE
        val path = tour.path ?: return LoadState.IDLE
        val index = path.getFirstSegmentIndexWithId(segmentId)
        if (index < 0 || index >= path.segments.size) return LoadState.IDLE

        // Only snippets with an id and a type other than OTHER become an OOI reference; they join
        // snippetSet so buildSnippetList can show them.
        val ooi = if (ooiSnippet?.type != OoiType.OTHER && ooiSnippet?.id != null) {
            snippetSet.add(ooiSnippet)
            IdObject.builder().id(ooiSnippet.id).build()
        } else {
            null
        }
        // An address only comes from OTHER snippets with location data, and it is cached at the
        // snippet's point so the lookup can reuse it.
        val address = when (ooiSnippet?.type) {
            OoiType.OTHER -> (ooiSnippet as? OtherSnippet)?.let {
                (it.data as? LocationSnippetData)?.address
            }
            else -> null
        }?.also {
            // Cache the address
            pointResolver.cacheAddress(ooiSnippet?.point, it)
        }
        ooiSnippet?.point?.let {
            // The altitude is cached truncated to an int, so 812.7 is stored as 812.
            if (it.hasAltitude()) {
                // Cache the altitude
                pointResolver.cacheElevation(it, it.altitude.toInt())
            }
        }

        // The segment is rewritten only when there is an OOI or an address; its title comes from
        // the address.
        if (ooi != null || address != null) {
            // Update with OOI & Address info
            val segment = path.segments[index]
            path.newBuilder()
                .replace(
                    index,
                    segment.newBuilder().meta(
                        segment.meta.toBuilder()
                            .ooi(ooi)
                            .title(address?.getTitle())
                            .address(address)
                            .build()
                    ).build()
                )
                .build()
                .let { updateTourPath(it) }
        }

        val segment = path.segments[index]

        // Request additional information on point
        pointResolver.loadLocationInfo(segment.point, oax, true, TourPathWayTypes.isUserInputSegment(segment))

        // A single segment has no neighbour to route to.
        if (path.segments.size < 2) {
            return LoadState.IDLE
        }

        // With five segments, a change at index 2 re-routes legs 1 and 2, and a change at the last
        // index 4 re-routes only leg 3.
        val routeIndices = if (index < path.segments.lastIndex) {
            // Changed point in the middle, adjust two routes
            arrayOf(max(0, index - 1), index)
        } else {
            // start or end of route
            arrayOf(max(0, index - 1))
        }

        SegmentRouteTask(oax).execute(*routeIndices)
        return LoadState.BUSY
    }

    /**
     * Drags a point on a segment's line. A routed segment instead gets a new routed point inserted
     * after it, while a manual line is reshaped in place.
     */
    fun reshapeSegment(id: String, from: ApiLocation, to: ApiLocation, maxTolerance: Double) {
        val path = tourHolder?.value?.path ?: return
        val index = path.getFirstSegmentIndexWithId(id)
        if (index < 0 || index >= path.segments.size) return

        val joinedMain = path.segments[index].main?.joinedCoordinates()
        if (joinedMain == null || joinedMain.size < 2) return

        val currentSegment = path.segments[index]

        if (!TourPathWayTypes.isUserInputSegment(currentSegment)) {
            // Inserting the point after the segment means resolveSnippetState re-routes the leg
            // into the new point and the leg out of it.
            addPoint(to, null, index + 1, true)
            return
        }

        val tourPath = snapshotTour()?.path ?: return

        // The splitter is built around the piece of the line nearest the drag origin.
        val segmentSplitter = findNearestPlumb(currentSegment.id, from, maxTolerance) ?: return
        val updatedSegment = segmentSplitter.withPoint(to)
        val newTourPath = tourPath.newBuilder()
            .replace(index, updatedSegment)
            .build()
        updateTourPath(newTourPath)
        // Requests address and elevation for the new position.
        pointResolver.loadLocationInfo(to, oax, true, TourPathWayTypes.isUserInputSegment(updatedSegment))
    }

    /**
     * Moves the point of the given segment to the location.
     *
     * @param segmentId the id of the segment
     * @param location the new point of the segment
     * @param appendPoint whether to drop the last coordinate of a preceding user-input segment
     * @param invokeCopy whether to push the current state to the undo stack first
     */
    private fun moveSegmentPoint(segmentId: String, location: ApiLocation, appendPoint: Boolean, invokeCopy: Boolean): Boolean {
        val path0 = tourHolder?.value?.path ?: return false
        val index = path0.getFirstSegmentIndexWithId(segmentId)
        if (index < 0 || index >= path0.segments.size) return false
        val segment = path0.segments[index]

        var path = path0
        // removeSegment passes false because it already took a snapshot; otherwise the moved state
        // would be recorded twice.
        if (invokeCopy) {
            path = snapshotTour()?.path ?: return false
        }

        // Speed priority: the segment's own routing speed, then the override, then the category
        // default.
        val speed = segment.meta?.routing?.speed ?: routingSpeedOverride ?: routingSpeed

        // When requested, the last coordinate of a preceding manual line is dropped; for example
        // [A, B, C] becomes [A, B].
        if (appendPoint && path.segments.size > 1 && index > 0) {
            val segmentBefore = path.segments[index - 1]
            if (TourPathWayTypes.isUserInputSegment(segmentBefore)) {
                segmentBefore.main?.joinedCoordinates()?.let {
                    if (it.size > 1) {
                        path = path.newBuilder()
                            .replace(
                                index - 1,
                                segmentBefore.newBuilder()
                                    .from(TourPathWayTypes.buildLineFeatureCollection(it.subList(0, it.size - 1), speed))
                                    .build()
                            )
                            .build()
                    }
                }
            }
        }

        val newSegment = if (TourPathWayTypes.isUserInputSegment(segment)) {
            val oldMain = segment.main?.joinedCoordinates() ?: emptyList()
            // A manual segment keeps only its last coordinate after the new start; [P, Q, R]
            // becomes [location, R], and an empty line becomes [location].
            val newMain = listOf(location) + oldMain.drop(max(0, oldMain.size - 1))

            segment.newBuilder()
                .from(TourPathWayTypes.buildLineFeatureCollection(newMain, speed))
                .meta(
                    segment.meta.toBuilder()
                        .ooi(null)
                        .point(location)
                        .build()
                ).build()
        } else {
            // A routed segment collapses to the new point; routeSegment then rebuilds its route.
            segment.newBuilder()
                .from(TourPathWayTypes.buildLineFeatureCollection(listOf(location), speed))
                .meta(
                    segment.meta.toBuilder()
                        .ooi(null)
                        .point(location)
                        .build()
                )
                .build()
        }

        // In both cases the OOI reference is cleared, because the point no longer sits on it.
        val newTour = path.newBuilder()
            .replace(index, newSegment)
            .build()
        updateTourPath(newTour)

        return true
    }

    /**
     * Requests location info for the moved point and routes the legs into and out of it. Index 0
     * routes only its outgoing leg, and index 3 routes legs 2 and 3.
     */
    private fun routeSegment(segmentId: String): LoadState {
        // Update with route info
        val tour = tourHolder?.value ?: return LoadState.IDLE
        val path = tour.path ?: return LoadState.IDLE
        val index = path.getFirstSegmentIndexWithId(segmentId)
        if (index < 0 || index >= path.segments.size) return LoadState.IDLE
        val newSegment = path.segments[index]

        pointResolver.loadLocationInfo(newSegment.point, oax, true, TourPathWayTypes.isUserInputSegment(newSegment))

        when {
            path.segments.size < 2 -> return LoadState.IDLE
            index == 0 -> SegmentRouteTask(oax).execute(index)
            else -> SegmentRouteTask(oax).execute(index - 1, index)
        }
        return LoadState.BUSY
    }

    fun routeSegmentTo(id: String, coordinate: ApiLocation, appendPoint: Boolean = true, invokeCopy: Boolean = true) {
        // A failed move, for example with an unknown id, starts no routing and leaves the load
        // state alone.
        if (!moveSegmentPoint(id, coordinate, appendPoint, invokeCopy)) return
        loadStateLiveData.value = routeSegment(id)
    }

    /**
     * Moves a segment to a new position in the tour-path.
     */
    fun moveSegment(indexFrom: Int, indexTo: Int) {
        // The segment is read before the snapshot, so out-of-range indices return without creating
        // an undo entry.
        if (indexFrom == indexTo) return
        val tour = tourHolder?.value ?: return
        val path = tour.path ?: return
        if (indexFrom >= path.segments.size || indexFrom < 0) return
        val segment = path.segments[indexFrom]

        val tourPath = snapshotTour()?.path ?: return
        loadStateLiveData.value = LoadState.BUSY

        var indexTo = indexTo
        // Targets past the end are clamped to the last index.
        if (indexTo >= tourPath.segments.size) {
            indexTo = tourPath.segments.size - 1
        }

        val pathBuilder = tourPath.newBuilder()
        // Removed by value, then inserted at the target with its routes emptied, since its old
        // route ends at the wrong neighbour.
        pathBuilder.remove(segment)
        pathBuilder.add(indexTo, segment.newBuilder().routes(emptyList()).build())
        updateTourPath(pathBuilder.build())

        // Re-route the segments from/to-indices
        if (indexTo > indexFrom) {
            // Moving from 1 to 3 routes legs 3, 2 and 0. Indices such as -1 are skipped, because
            // routeSegmentAt returns the path unchanged for them.
            SegmentRouteTask(oax).execute(indexTo, indexTo - 1, indexFrom - 1)
        } else {
            // Moving from 3 to 1 routes legs 3, 1 and 0; the first of these is the leg now at the
            // old position.
            SegmentRouteTask(oax).execute(indexFrom, indexTo, indexTo - 1)
        }
    }

    /**
     * Adjusts the user-input segment to the position of the point.
     */
    fun adjustSegmentToPoint(id: String, point: ApiLocation, maxTolerance: Double) {
        // Only manual lines with at least two coordinates qualify, and only when the splitter
        // reports the point near an end point.
        val path = tourHolder?.value?.path ?: return
        val index = path.getFirstSegmentIndexWithId(id)
        if (index < 0 || index >= path.segments.size) return
        val currentSegment = path.segments[index]

        val joinedMain = currentSegment.main?.joinedCoordinates()
        if (joinedMain == null || joinedMain.size < 2) return
        if (!TourPathWayTypes.isUserInputSegment(currentSegment)) return

        val segmentSplitter = findNearestPlumb(currentSegment.id, point, maxTolerance) ?: return
        if (!segmentSplitter.isNearEndpoint()) return

        // The snapshot comes after all checks, so a rejected adjustment leaves no undo entry;
        // nothing is re-routed.
        val tourPath = snapshotTour()?.path ?: return
        val updatedSegment = segmentSplitter.withPoint(point)
        val newTourPath = tourPath.newBuilder()
            .replace(index, updatedSegment)
            .build()
        updateTourPath(newTourPath)
    }

    /**
     * Removes a segment from the tour-path.
     */
    fun removeSegment(id: String) {
        // Removes a segment, or shortens a preceding freehand line instead.
        val path = tourHolder?.value?.path ?: return
        val index = path.getFirstSegmentIndexWithId(id)
        if (index < 0 || index >= path.segments.size) return

        val tourPath = snapshotTour()?.path ?: return

        // When the previous segment is a manual line with more than two coordinates, the segment
        // is kept and moved back along that line instead of being removed.
        if (tourPath.segments.size > 1 && index > 0) {
            // A preceding user-input segment is shortened and the point moved back
            val segmentBefore = tourPath.segments[index - 1]
            if (TourPathWayTypes.isUserInputSegment(segmentBefore)) {
                segmentBefore.main?.joinedCoordinates()?.also { coordinates ->
                    if (coordinates.size > 2) {
                        // For a previous line [A, B, C, D] the line becomes [A, B] and the segment
                        // moves to C; routing then draws the line again through C.
                        val oldPoints = coordinates.subList(0, coordinates.size - 2)
                        val speed = segmentBefore.meta?.routing?.speed ?: routingSpeedOverride ?: routingSpeed
                        val newTour = tourPath.newBuilder()
                            .replace(
                                index - 1,
                                segmentBefore.newBuilder()
                                    .from(TourPathWayTypes.buildLineFeatureCollection(oldPoints, speed))
                                    .build()
                            )
                            .build()
                        updateTourPath(newTour)
                        // invokeCopy is false because the snapshot above already covers this step.
                        routeSegmentTo(id, coordinates[coordinates.size - 2], appendPoint = false, invokeCopy = false)
                        return
                    }
                }
            }
        }

        var updatedPath = tourPath.newBuilder()
            .remove(index)
            .build()
        // The new occupant of index-1 is the segment before the removed one; its geometry is
        // emptied so routing recomputes it towards the new next point.
        val newEndPoint = if (index - 1 < 0) {
            null
        } else {
            updatedPath.segments[index - 1]
        }
        newEndPoint?.let {
            updatedPath = updatedPath.newBuilder()
                .replace(index - 1, it.newBuilder().from(emptyList()).build())
                .build()
        }
        updateTourPath(updatedPath)

        // Removing the first segment, or leaving fewer than two, needs no routing.
        if (index == 0 || updatedPath.segments.size < 2) {
            // No routing required
            loadStateLiveData.value = LoadState.IDLE
            return
        }

        loadStateLiveData.value = LoadState.BUSY
        // Removing index 2 of five routes legs 1 and 2, where leg 2 is the segment formerly at
        // index 3.
        SegmentRouteTask(oax).execute(index - 1, index)
    }

    fun routeSegmentFromPoint(id: String, point: ApiLocation, maxTolerance: Double) {
        val tour = tourHolder?.value ?: return
        // The editor receives snapshotTour as a lambda, so it decides whether and when an undo
        // entry is recorded.
        TourSegmentEditor.updateTour(
            getApplication(),
            tour,
            id,
            point,
            maxTolerance,
            routingSpeedOverride ?: routingSpeed,
            pointResolver,
            category
        ) { snapshotTour() }?.let {
            tourHolder?.update(it)
        }
    }

    /**
     * Creates a segment-splitter for the given segment and point.
     * The splitter is used to adjust the position of points on top of a segments tour-path.
     *
     * @param segmentId the id of the segment or of its ooi
     * @param point the point away from the tour-path to be laid out
     * @return SegmentSplitter on success, null otherwise
     */
    internal fun findNearestPlumb(segmentId: String, point: ApiLocation, maxTolerance: Double): SegmentSplitter? {
        // Finds the line piece of a segment nearest a point.
        val path = tourHolder?.value?.path ?: return null
        // Matches the segment either by its own id or by the id of its OOI.
        val segment = path.segments?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId } ?: return null

        val joinedMain = segment.main?.joinedCoordinates()
        if (joinedMain == null || joinedMain.size < 2) return null

        // The plumb index names the coordinate where the nearest piece starts; a piece needs
        // coordinates at both that index and the next one.
        val plumb = RouteMatching.calculatePlumb(joinedMain, point) ?: return null

        val coordinateA = joinedMain.getOrNull(plumb.index) ?: return null
        val coordinateB = joinedMain.getOrNull(plumb.index + 1) ?: return null

        // Uses the override or the category speed, not the segment's own routing speed.
        val speed = routingSpeedOverride ?: routingSpeed
        return SegmentSplitter(maxTolerance, segment, speed, plumb, coordinateA, coordinateB)
    }

    /**
     * Splits a segment at the given point.
     */
    fun splitSegment(segmentId: String, point: ApiLocation, maxTolerance: Double) {
        val path = tourHolder?.value?.path ?: return
        val index = path.getFirstSegmentIndexWithId(segmentId)
        if (index < 0 || index >= path.segments.size) return
        val segment = path.segments[index]

        val joinedMain = segment.main?.joinedCoordinates()
        if (joinedMain == null || joinedMain.size < 2) return

        // Snapshotted after the checks; both branches below edit this snapshot's path.
        val tourPath = snapshotTour()?.path ?: return

        if (TourPathWayTypes.isUserInputSegment(segment)) {
            /*
             * For user-input segments split at the nearest plumb point and insert
             * the resulting segments before and after the current one.
             */

            val segmentSplitter = findNearestPlumb(segmentId, point, maxTolerance) ?: return
            // splitAtPoints yields optional parts before and after the updated segment; null
            // aborts after the snapshot.
            val result = segmentSplitter.splitAtPoints() ?: return

            val (segmentBefore, updatedSegment, segmentAfter) = result
            var newTour: TourPath = tourPath.newBuilder().replace(index, updatedSegment).build()

            // targetIndex follows the updated segment as parts are inserted ahead of it.
            var targetIndex = index
            val segmentIndices = mutableListOf<Int>()

            if (segmentBefore != null) {
                segmentIndices.add(targetIndex)
                newTour = newTour.newBuilder().add(targetIndex, segmentBefore).build()
                targetIndex++
            }
            // With both parts at index 4, segments 4, 5 and 6 result, and all three are routed;
            // with no parts only index 4 is routed.
            segmentIndices.add(targetIndex)

            if (segmentAfter != null) {
                segmentIndices.add(targetIndex + 1)
                newTour = newTour.newBuilder().add(targetIndex + 1, segmentAfter).build()
            }

            updateTourPath(newTour)
            loadStateLiveData.value = LoadState.BUSY
            SegmentRouteTask(oax).execute(*segmentIndices.toTypedArray())
            return
        }

        /*
         * For routed segments:
         *
         * If there is a user-input segment BEFORE the current one merge it with the current one.
         * If the segment AFTER the current one is user input, merge its coordinates too.
         */

        val previousSegment = tourPath.segments.getOrNull(index - 1)
        // Turns a routed segment into a straight manual line and absorbs adjacent manual lines;
        // this branch applies the path without starting a routing task.
        val nextSegment = tourPath.segments.getOrNull(index + 1)

        var newTour: TourPath
        if (previousSegment?.let(TourPathWayTypes::isUserInputSegment) == true) {
            val newCoordinates = mutableListOf<ApiLocation>()

            // The combined line runs from the previous start through its coordinates to the next
            // segment's point, and continues along the next line when that one is manual too.
            previousSegment.point?.let { newCoordinates.add(it) }
            previousSegment.main?.joinedCoordinates()?.let { newCoordinates.addAll(it) }
            nextSegment?.point?.let { newCoordinates.add(it) }

            // Check if the next segment is already a user-input segment, if so add that coordinates too
            if (nextSegment?.let(TourPathWayTypes::isUserInputSegment) == true) {
                nextSegment.main?.joinedCoordinates()?.let { newCoordinates.addAll(it) }
            }

            val speed = previousSegment.meta?.routing?.speed ?: routingSpeedOverride ?: routingSpeed

            val newSegment = previousSegment.newBuilder()
                .from(TourPathWayTypes.buildLineFeatureCollection(newCoordinates, speed))
                .meta(previousSegment.meta.toBuilder().inputType(InputType.MANUAL).build())
                .build()

            // The previous segment takes over the combined line, and the routed segment is
            // removed.
            newTour = tourPath.newBuilder()
                .replace(index - 1, newSegment)
                .remove(index)
                .build()

            if (nextSegment?.let(TourPathWayTypes::isUserInputSegment) == true) {
                // After the removal above, the next segment has moved to index, so this removes
                // it.
                newTour = newTour.newBuilder().remove(index).build()
            }

            updateTourPath(newTour)
        } else {
            val newCoordinates = mutableListOf<ApiLocation>()
            // Without a manual predecessor, the current segment itself becomes a straight line
            // from its point to the next point.
            segment.point?.let { newCoordinates.add(it) }
            nextSegment?.point?.let { newCoordinates.add(it) }

            // Check if the next segment is a user-input segment, if so add that coordinates
            if (nextSegment?.let(TourPathWayTypes::isUserInputSegment) == true) {
                nextSegment.main?.joinedCoordinates()?.let { newCoordinates.addAll(it) }
            }

            // Rebuild the current segment with the new coordinates
            val speed = segment.meta?.routing?.speed ?: routingSpeedOverride ?: routingSpeed
            val newSegment = segment.newBuilder()
                .from(TourPathWayTypes.buildLineFeatureCollection(newCoordinates, speed))
                .meta(segment.meta.toBuilder().inputType(InputType.MANUAL).build())
                .build()

            newTour = tourPath.newBuilder().replace(index, newSegment).build()

            if (nextSegment?.let(TourPathWayTypes::isUserInputSegment) == true) {
                // Remove the user-input segment since it has been merged with the current one
                if (index + 1 < newTour.segments.lastIndex) {
                    // The merged next segment is removed only when it is not the path's last
                    // segment.
                    newTour = newTour.newBuilder().remove(index + 1).build()
                }
            }

            updateTourPath(newTour)
        }
    }

    fun removeWaypoint(id: String) {
        // All nulls clear the title, icon and description, and may merge neighbouring manual
        // lines.
        applyWaypoint(id, null, null, null)
    }

    fun updateWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        applyWaypoint(id, title, icon, description)
    }

    private fun applyWaypoint(
        segmentId: String,
        title0: String?,
        icon: WaypointIcon?,
        description: String?
    ) {
        var title = title0
        val path = tourHolder?.value?.path ?: return
        val index = path.getFirstSegmentIndexWithId(segmentId)
        if (index < 0 || index >= path.segments.size) return
        val segment = path.segments[index] ?: return

        val tourPath = snapshotTour()?.path ?: return

        var oldWaypoint: Waypoint? = null

        // Setting an icon needs a title: the given one, else the coordinate string, else a generic
        // text. Removing a waypoint sets the title to null.
        if (icon != null) {
            title = title
                ?: segment.point?.toCoordinateString(getApplication())
                ?: getApplication<Application>().getString(R.string.manually_waypoint)
        }

        val updatedSegment = segment.newBuilder()
            .meta(
                segment.meta.toBuilder()
                    .title(title)
                    .waypointIcon(icon?.name?.mRawValue)
                    .waypointDescription(description)
                    .build()
            )
            .build()

        // The tour's waypoint list is edited in parallel and passed to rebuildTour with the new
        // path.
        val newWaypoints = tourHolder?.value?.waypoints?.toMutableList() ?: mutableListOf()
        if (updatedSegment.point != null) {
            if (segment.meta?.waypointIcon != null) {
                // The old waypoint is taken to be the listed one nearest the segment's point, and
                // it is removed only if the segment had an icon.
                oldWaypoint = newWaypoints.minByOrNull { it.point.distanceTo(updatedSegment.point) }
                oldWaypoint?.let { newWaypoints.remove(it) }
            }
            if (icon != null) {
                newWaypoints.add(
                    Waypoint.builder()
                        .title(title)
                        .icon(icon)
                        .description(description)
                        .point(updatedSegment.point)
                        .build()
                )
            }
        }

        // Removing the waypoint between two manual lines joins them into the previous segment, so
        // the path loses one segment.
        val previous = tourPath.segments.getOrNull(index - 1)
        if (icon == null
            && previous != null && TourPathWayTypes.isUserInputSegment(previous)
            && TourPathWayTypes.isUserInputSegment(updatedSegment)
        ) {
            // Merge segments
            val newCoordinates = mutableListOf<ApiLocation>()

            // The merged line is the previous start and line, followed by this segment's point and
            // line.
            previous.point?.let { newCoordinates.add(it) }
            previous.main?.joinedCoordinates()?.let { newCoordinates.addAll(it) }

            updatedSegment.point?.let { newCoordinates.add(it) }
            updatedSegment.main?.joinedCoordinates()?.let { newCoordinates.addAll(it) }

            val speed = previous.meta?.routing?.speed ?: routingSpeedOverride ?: routingSpeed
            val newTourSegment = previous.newBuilder()
                .from(TourPathWayTypes.buildLineFeatureCollection(newCoordinates, speed))
                .build()
            val newTour = tourPath.newBuilder().replace(index - 1, newTourSegment).remove(index).build()
            updateTourPath(newTour, newWaypoints)
        } else {
            val newTour = tourPath.newBuilder().replace(index, updatedSegment).build()
            updateTourPath(newTour, newWaypoints)
        }

        // No routing is started, so the state is reset to IDLE in all cases.
        loadStateLiveData.value = LoadState.IDLE
    }

    /**
     * Chooses the actions offered for a selected snippet from where it sits in the path.
     */
    fun getSnippetActions(snippet: OoiSnippet): List<SnippetAction> {
        val data = (snippet as? OtherSnippet)?.data
        when (data?.type) {
            OtherSnippetData.Type.SEGMENT_POINT -> {
                // Points on a segment's line: on a routed segment they can only split it; on a
                // manual line an existing vertex can be deleted and a new one inserted.
                val segmentPointData = (snippet as OtherSnippet).data as SegmentPointSnippetData
                return if (!TourPathWayTypes.isUserInputType(segmentPointData.getSegmentInputType())) {
                    listOf(SnippetAction.SPLIT_SEGMENT)
                } else if (!segmentPointData.exists) {
                    listOf(SnippetAction.INSERT_SEGMENT_POINT)
                } else {
                    listOf(SnippetAction.DELETE_SEGMENT_POINT)
                }
            }

            else -> {
                tourHolder?.value?.path?.let {
                    val index = it.getFirstSegmentIndexWithId(snippet.id)
                    // A segment found with the snippet's id offers EDIT_WAYPOINT when it is a
                    // waypoint and delete or create-waypoint otherwise; the same default applies
                    // when no segment matches.
                    var actions = listOfNotNull(it.segments.getOrNull(index))
                        .map { segment ->
                            if (segment.isWaypoint()) {
                                listOf(SnippetAction.EDIT_WAYPOINT)
                            } else {
                                listOf(SnippetAction.DELETE_SEGMENT, SnippetAction.CREATE_WAYPOINT)
                            }
                        }
                        .firstOrNull() ?: listOf(SnippetAction.DELETE_SEGMENT, SnippetAction.CREATE_WAYPOINT)

                    // AS_NEXT_SEGMENT is prepended for any segment but the last. With three
                    // segments, index 1 gets [AS_NEXT_SEGMENT, DELETE_SEGMENT, CREATE_WAYPOINT]
                    // while index 2 gets only the last two; snippets outside the path get start or
                    // next only.
                    when {
                        index == -1 && it.segments.isEmpty() -> actions = listOf(SnippetAction.AS_START_SEGMENT)
                        index == -1 -> actions = listOf(SnippetAction.AS_NEXT_SEGMENT)
                        index == 0 && it.segments.size > 1 -> actions = listOf(SnippetAction.AS_NEXT_SEGMENT) + actions
                        index != it.segments.size - 1 -> actions = listOf(SnippetAction.AS_NEXT_SEGMENT) + actions
                    }
                    return actions
                }
                // Without a tour path, a snippet can only start a tour.
                return listOf(SnippetAction.AS_START_SEGMENT)
            }
        }
    }

    enum class SnippetAction {
        DELETE_SEGMENT_POINT,
        INSERT_SEGMENT_POINT,
        DELETE_SEGMENT,
        AS_NEXT_SEGMENT,
        SPLIT_SEGMENT,
        AS_START_SEGMENT,
        CREATE_WAYPOINT,
        EDIT_WAYPOINT,
        DELETE_WAYPOINT
    }

    /**
     * Routes the segments at the given indices one after another, starting from the path at execution time.
     */
    inner class SegmentRouteTask(private val oa: OAX, private val onFinished: (() -> Unit)? = null) :
        AsyncTask<Int, Void, TourPath?>() {

        /**
         * Captured on the main thread before the work starts; doInBackground routes this snapshot
         * and mergeInto compares against it.
         */
        private var startPath: TourPath? = null

        override fun onPreExecute() {
            super.onPreExecute()
            startPath = tourHolder?.value?.path
        }

        /**
         * Indices run in the given order, each on the path returned by the previous one; if one
         * leg yields null, the whole result is dropped.
         */
        override fun doInBackground(vararg indices: Int?): TourPath? {
            var path = startPath ?: return null
            for (index in indices.filterNotNull()) {
                path = routeSegmentAt(path, index) ?: return null
            }
            return path
        }

        override fun onPostExecute(result: TourPath?) {
            // IDLE is set even when routing failed, and onFinished runs in every case.
            loadStateLiveData.value = LoadState.IDLE
            if (result != null) {
                updateTourPath(mergeInto(tourHolder?.value?.path, result))
            }
            onFinished?.invoke()
        }

        /**
         * Takes the routes of this task into the tour as edited meanwhile: a segment's new route replaces the one of the
         * segment with its id only while that segment and the next one still have the points it was routed between
         * (compared without the altitude that the elevation lookup adds), and a route only joined to the next one only
         * while no other route replaced it meanwhile. The segment keeps its other meta, such as its waypoint.
         */
        private fun mergeInto(current: TourPath?, result: TourPath): TourPath {
            val start = startPath
            // The identity check means nothing was edited while routing ran, so the result
            // replaces the path as it is.
            if (current == null || start == null || current === start) return result
            // Compares latitude and longitude only.
            val samePlace = { a: Segment?, b: Segment? -> a?.point?.latitude == b?.point?.latitude && a?.point?.longitude == b?.point?.longitude }
            // The path meta comes from the result, while the segments start as the current ones.
            val builder = current.newBuilder().meta(result.meta)
            result.segments.forEachIndexed { i, segment ->
                val before = start.segments[i]
                val target = current.getFirstSegmentIndexWithId(segment.id)
                // Segments deleted in the meantime are skipped.
                val now = current.segments.getOrNull(target) ?: return@forEachIndexed
                // routeSegmentAt gives a segment it routes a new meta, and keeps the meta of one it only joins to the next
                val routedHere = segment.meta !== before.meta
                // For example, if the user moved segment 3 while routing ran, samePlace fails for
                // target 3 and for target 2, whose next segment is 3, so both new routes are
                // discarded.
                if (segment !== before && samePlace(now, before)
                    && samePlace(current.segments.getOrNull(target + 1), start.segments.getOrNull(i + 1))
                    && (routedHere || now.routes == before.routes)) {
                    // The geometry comes from the result; only input type and routing come from
                    // its meta, so titles and waypoints edited in the meantime survive.
                    builder.replace(target, segment.newBuilder()
                        .meta(now.meta.toBuilder().inputType(segment.meta?.inputType).routing(segment.meta?.routing).build())
                        .build())
                }
            }
            return builder.build()
        }

        private fun routeSegmentAt(tourPath: TourPath?, segmentIndex: Int): TourPath? {
            var path = tourPath ?: return null
            // Out-of-range indices leave the path unchanged, which lets callers pass neighbours
            // like index - 1 without checking.
            if (segmentIndex < 0 || segmentIndex >= path.segments.size) return path

            // Lambdas, so the costly scans run only when the path meta lacks a value; they read
            // the path variable at call time.
            val fallbackInputType: () -> InputType = {
                if (path.segments.any { it.meta?.inputType == InputType.ROUTING }) InputType.ROUTING else InputType.MANUAL
            }
            // Path routing with the engine used by most routed segments
            val defaultRouting: () -> Routing = {
                path.meta?.routing.toBuilder()
                    .engine(
                        path.segments
                            .filter { it.meta?.inputType == InputType.ROUTING }
                            .groupBy { it.meta?.routing?.engine }
                            .maxByOrNull { it.value.size }
                            ?.value?.firstOrNull()?.meta?.routing?.engine
                            ?: RoutingEngine.UNKNOWN
                    )
                    .mode(path.meta?.routing?.mode ?: routingMode)
                    .build()
            }

            // The last segment has no next point: it is reduced to its own point, takes the
            // current input mode and has its routing cleared.
            var firstSegment = path.segments[segmentIndex]
            if (segmentIndex == path.segments.size - 1) {
                val line = if (firstSegment.point != null) {
                    LineString.builder().coordinates(CollectionUtils.wrap(firstSegment.point)).build()
                } else {
                    null
                }
                val type = if (routingInput) InputType.ROUTING else InputType.MANUAL
                val lastSegment = firstSegment.newBuilder()
                    .from(listOfNotNull(line?.let { GeoJsonUtils.normalize(it) }))
                    .meta(firstSegment.meta.toBuilder().inputType(type).routing(null).build())
                    .build()
                val inputType = path.meta?.inputType ?: fallbackInputType()
                // The path routing is set only for routed paths: the path's own routing, else the
                // derived default.
                val routing = if (inputType == InputType.ROUTING) path.meta?.routing ?: defaultRouting() else null
                return path.newBuilder()
                    .replace(segmentIndex, lastSegment)
                    .meta(path.meta.toBuilder().inputType(inputType).routing(routing).build())
                    .build()
            }

            // A leg runs from this segment's point to the next segment's point; a missing point
            // aborts the whole task.
            val secondSegment = path.segments[segmentIndex + 1]
            val from = firstSegment.point
            val to = secondSegment.point
            if (from == null || to == null) return null

            // Always the override or the category speed, even when the segment recorded its own
            // speed.
            val segmentRoutingSpeed = routingSpeedOverride ?: routingSpeed
            // A segment without its own input type inherits the path's.
            val segmentInputType = path.segments[segmentIndex].meta?.inputType ?: path.meta?.inputType
            var routed = !TourPathWayTypes.isUserInputType(segmentInputType)
            if (routed) {
                // Way types are always requested; crossings are added when that layout setting is
                // on, and carry sections for cycling or MTB overlays.
                val properties = mutableSetOf(RoutingQuery.Property.WAYTYPE)
                if (LayoutUtils.isCrossingInfoEnabled(getApplication())) {
                    properties.add(RoutingQuery.Property.CROSSING)
                }
                if (category.mapOverlays.contains(MapOverlayType.CYCLING)
                    || category.mapOverlays.contains(MapOverlayType.MTB)
                ) {
                    properties.add(RoutingQuery.Property.CARRY)
                }
                val query = RoutingQuery.builder()
                    .properties(properties)
                    .from(from)
                    .to(to)
                    .mode(routingMode)
                    .profile(routingProfile)
                    .speed(segmentRoutingSpeed)
                    .build()
                // Blocking network calls; safe here only because this runs in doInBackground.
                val result = loadRoutes(routingSources, query)
                if (result != null) {
                    // Only a group consisting of exactly the OSM source is tagged OSRM; any other
                    // group that yielded routes is tagged ZENDELIX.
                    val engine = if (result.first.size == 1 && result.first[0] == RoutingModule.RoutingSource.OSM) {
                        RoutingEngine.OSRM
                    } else {
                        RoutingEngine.ZENDELIX
                    }
                    // A routed segment takes the route geometry and records mode, speed, category
                    // name and engine.
                    firstSegment = firstSegment.newBuilder()
                        .from(result.second)
                        .meta(
                            firstSegment.meta.toBuilder()
                                .inputType(InputType.ROUTING)
                                .routing(
                                    firstSegment.meta?.routing.toBuilder()
                                        .mode(routingMode)
                                        .speed(segmentRoutingSpeed)
                                        .categoryName(category.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName)
                                        .engine(engine)
                                        .build()
                                )
                                .build()
                        )
                        .build()
                } else {
                    // A failed leg is reported and then drawn as a line below, keeping its input
                    // type but losing its engine.
                    if (ConnectivityUtils.isNetworkAvailable(getApplication<Application>().applicationContext)) {
                        errorEvents.postValue(RoutingError.ROUTING_ERROR)
                    } else {
                        errorEvents.postValue(RoutingError.ROUTING_ERROR_NO_NETWORK)
                    }
                    routed = false
                }
            }

            if (!routed) {
                // A manual segment becomes from, its existing coordinates, then to; any other
                // unrouted leg becomes the straight line from to to.
                val coordinates = if (TourPathWayTypes.isUserInputSegment(firstSegment)) {
                    mutableListOf(from).apply {
                        firstSegment.main?.joinedCoordinates()?.let { addAll(it) }
                        add(to)
                    }
                } else {
                    mutableListOf(from, to)
                }
                firstSegment = firstSegment.newBuilder()
                    .from(TourPathWayTypes.buildLineFeatureCollection(coordinates, segmentRoutingSpeed))
                    .meta(
                        firstSegment.meta.toBuilder()
                            .routing(firstSegment.meta?.routing?.newBuilder()?.engine(null)?.build())
                            .build()
                    )
                    .build()
            }

            // When the previous segment ends more than 1.0 by distanceTo away from where this one
            // starts, a connector line closes the gap.
            if (segmentIndex > 0) {
                // Close a gap between the previous and the current segment
                val previousSegment = path.segments[segmentIndex - 1]
                val lastCoordinate = previousSegment.main.joinedCoordinates().lastOrNull()
                val firstCoordinate = firstSegment.main.joinedCoordinates().firstOrNull()
                if (lastCoordinate != null && firstCoordinate != null && firstCoordinate.distanceTo(lastCoordinate) > 1.0) {
                    if (!TourPathWayTypes.isUserInputSegment(previousSegment)) {
                        // A routed previous segment gets the connector appended to the end of each
                        // of its routes.
                        val previousRoutes = previousSegment.routes.map { featureCollection ->
                            val connection = LineString.builder()
                                .coordinates(listOf(lastCoordinate, firstCoordinate))
                                .build()
                                .asFeature()
                            featureCollection.newBuilder()
                                .features(featureCollection.features + listOf(connection))
                                .build()
                        }
                        path = path.newBuilder()
                            .replace(segmentIndex - 1, previousSegment.newBuilder().routes(previousRoutes).build())
                            .build()
                    } else {
                        // A manual previous segment is left alone, and the connector is prepended
                        // to each route of this segment instead.
                        val routes = firstSegment.routes.map { featureCollection ->
                            val connection = LineString.builder()
                                .coordinates(listOf(lastCoordinate, firstCoordinate))
                                .build()
                                .asFeature()
                            featureCollection.newBuilder()
                                .features(listOf(connection) + featureCollection.features)
                                .build()
                        }
                        firstSegment = firstSegment.newBuilder().routes(routes).build()
                    }
                }
            }

            // Every routed leg also refreshes the path meta's input type and routing.
            val pathInputType = path.meta?.inputType ?: fallbackInputType()
            val pathRouting = if (pathInputType == InputType.ROUTING) path.meta?.routing ?: defaultRouting() else null
            return path.newBuilder()
                .replace(segmentIndex, firstSegment)
                .meta(path.meta.toBuilder().inputType(pathInputType).routing(pathRouting).build())
                .build()
        }
    }

    /**
     * Handles a loaded [Tour]: updates the load state and loads the snippets of those OOIs
     * on the tour path that are not yet in the snippet set before storing the tour.
     */
    private class TourLoadHandler(
        private val composite: CompositeLiveData<Tour>,
        private val viewModel: TourPlannerViewModel,
        private val loader: TourRepositoryLoader
    ) : (Tour?) -> Unit {
        override operator fun invoke(tour: Tour?) {

            // This observer will handle all results delivered over the composite
            if (composite.value == null) {
                // A null first result sets ERROR and leaves the composite empty, so the next
                // delivery is again handled as the first.
                if (tour == null) {
                    viewModel.loadStateLiveData.value = LoadState.ERROR
                    composite.value = tour
                } else {

                    // Category and input mode are settled before the tour is published, so
                    // observers see a consistent planner state.
                    viewModel.selectCategoryForTour()
                    viewModel.applyInputType()

                    // Collect the OOI ids that are not yet in the snippet set
                    val knownIds = viewModel.snippetSet.mapNotNull { it.id }
                    // Null entries are skipped, and OOIs whose snippets are already known are
                    // filtered out.
                    val ooiIds = tour.path?.segments?.mapNotNull { segment ->
                        segment?.meta?.ooi?.id
                    }?.filterNot { knownIds.contains(it) }

                    // Load snippets for all new items
                    if (!ooiIds.isNullOrEmpty()) {
                        // The tour is published only after the snippets arrive, so
                        // buildSnippetList can match every OOI segment.
                        composite.oaxClient.contents().loadOoiSnippets(ooiIds).async(object : ResultListener<List<OoiSnippet?>?> {
                            override fun onResult(snippets: List<OoiSnippet?>?) {

                                // Merge them with the list of previously loaded snippets
                                if (snippets != null) {
                                    viewModel.snippetSet.addAll(snippets.filterNotNull())
                                }

                                // Finish
                                viewModel.loadStateLiveData.value = LoadState.IDLE
                                // The camera targets the bbox of the tour as it was delivered,
                                // while the composite receives the holder's current value, which
                                // may already contain changes made since.
                                viewModel.cameraTargetLiveData.value = CameraTarget(tour.bbox)

                                // Finally save the tour as result
                                composite.value = viewModel.tourHolder?.value ?: tour
                            }
                        })
                    } else {
                        // Without new OOIs the tour is published at once.
                        viewModel.loadStateLiveData.value = LoadState.IDLE
                        viewModel.cameraTargetLiveData.value = CameraTarget(tour.bbox)

                        // Save the tour as result
                        composite.value = tour
                    }
                }
            } else {
                // Every later delivery, such as the updates made by edits, is passed through
                // unchanged.
                composite.value = tour
            }
        }

    }

    /**
     * Returns the input type used by most segments of the path, or [InputType.MANUAL].
     */
    private class DominantInputType(val pathRef: Ref.ObjectRef<TourPath>) : () -> InputType {
        /**
         * When types tie, maxByOrNull keeps the group that appeared first: [MANUAL, ROUTING] gives
         * MANUAL, while [ROUTING, MANUAL] gives ROUTING. Segments without an input type are
         * ignored.
         */
        override fun invoke(): InputType {
            return pathRef.element.segments
                .filter { segment -> segment.meta?.inputType != null }
                .groupBy { segment -> segment.meta?.inputType }
                .maxByOrNull { inputMap -> inputMap.value.size }
                ?.value?.firstOrNull()
                ?.meta?.inputType ?: InputType.MANUAL
        }

    }

    companion object {
        /**
         * Maps an index to a letter, A-Z followed by a-z.
         */
        @JvmStatic
        fun getLetterForIndex(index: Int): String {
            // The modulo 52 repeats the letters: index 0 gives 65, which is 'A', and 52 gives 'A'
            // again.
            val code = abs(index) % 52 + 65
            // Codes 91 to 116 are shifted by 6 into the range 97 to 122, so 26 gives 'a' and 51
            // gives 'z'.
            return (if (code < 65 || code > 90) code + 6 else code).toChar().toString()
        }
    }
}
