package com.zendelix.showcase.modules

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.rangebar.RangeBar
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.TracksRepository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.content.details.EditDetailsFragment
import com.zendelix.showcase.framework.SelectionDialogFragment
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.viewmodel.EditorViewModel
import com.zendelix.showcase.viewmodel.PoiDetailViewModel
import com.zendelix.showcase.viewmodel.TourViewModel
import com.zendelix.showcase.viewmodel.ConditionViewModel
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.shownMap
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.tap
import com.zendelix.showcase.texts
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.views
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Calendar

/**
 * The POI editor as MainActivity opens it for a signed-in user (My page's "My POIs", "Create"): a new POI
 * goes to the geometry picker first, the tapped point comes back to the editor, the typed title and the point are
 * saved through the repository and synced to the stand-in, and My POIs lists it. The "Create" of My tours opens the tour planner, those of
 * My conditions and My facilities their editors.
 */
@RunWith(RobolectricTestRunner::class)
class EditorFrameTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startStandIns()
        signIn("anna@example.org", "glockner")
    }

    @Test
    fun newPoiTakesThePickedPointAndIsSavedWithItsTitle() {
        // a POI Anna saved before
        val pois = RepositoryManager.instance(app).pois
        pois.create(pois.newItem(null).newBuilder().title("Spring below the Hofmannshütte").point(ApiLocation(47.08, 12.74)).build())!!.sync()
        val activity = startApp()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        // My page's "My POIs", its "Create", a point picked: the editor's form, as the user sees it
        val editor = createFromMyPage(activity, MyPageAction.OPEN_POIS, R.id.item_create_poi) as EditPoiFragment

        val model = ViewModelProvider(editor)[PoiDetailViewModel::class.java]
        editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Bench above the Pasterze")
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.alert_save_text), ShadowToast.getTextOfLatestToast())

        val saved = RepositoryManager.instance(app).pois.load(SyncUtils.getLocalId(model.asLiveData().value!!))!!.sync()!!
        assertEquals("Bench above the Pasterze", saved.title)
        assertEquals(47.0765, saved.point.latitude, 1e-6)

        // the sync the save requests (run by the system's sync adapter on a device) stores it on the stand-in
        assertNull(RepositoryManager.instance(app).pois.sync(SyncTrigger.USER, false))
        val localId = SyncUtils.getLocalId(saved)
        assertTrue(RepositoryManager.instance(app).mapLocalIdsToBackendIds(listOf(localId))[localId]!!.matches(Regex("\\d+")))

        // My POIs, opened again, lists both synced POIs (known by their backend ids now) in the order they were made
        activity.popToRoot()
        idleUntil { page() is MyPageFragment }
        (page() as MyPageFragment).onAction(MyPageAction.OPEN_POIS)
        // the list's rows (the page's map carousel, under the list, holds the cards of the same POIs)
        val titles = { texts(page()?.childFragmentManager?.findFragmentByTag("ooi_list_fragment")?.view).filter { it == "Bench above the Pasterze" || it == "Spring below the Hofmannshütte" } }
        idleUntil { titles().size == 2 }
        assertEquals(listOf("Spring below the Hofmannshütte", "Bench above the Pasterze"), titles())
    }

    /** Back on the geometry picker with a point placed asks "Save your changes?": Cancel keeps picking, Yes takes the point to the editor. */
    @Test
    fun backOnThePickerWithAPointAsksToSaveIt() {
        val activity = startApp()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        val picker = pickerFromMyPage(activity, MyPageAction.OPEN_POIS, R.id.item_create_poi)
        val dialog = { (picker.takeIf { it.isAdded }?.childFragmentManager?.findFragmentByTag("exit_dialog") as? AlertDialogFragment)?.dialog as? MaterialDialog }
        for (which in listOf(WhichButton.NEGATIVE, WhichButton.POSITIVE)) {
            activity.onBackPressed()
            assertTrue(idleUntil { dialog()?.isShowing == true })
            assertTrue(app.getString(R.string.alert_discard_changes) in texts(dialog()!!.window!!.decorView))
            tap(dialog()!!.getActionButton(which))
            idleUntil { dialog() == null }
            assertEquals(which == WhichButton.NEGATIVE, page() === picker)
        }
        assertTrue(idleUntil { (page() as? EditPoiFragment)?.view?.findViewById<View>(R.id.edit_title)?.isShown == true })
    }

    @Test
    fun myPagesCreateItemsOpenTheTourPlannerAndTheConditionAndFacilityEditors() {
        val activity = startApp()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        // My page's list of that action, its "Create"; then back to My page
        val create = { action: MyPageAction, item: Int ->
            idleUntil { page() is MyPageFragment }
            (page() as MyPageFragment).onAction(action)
            idleUntil { page() is MapListModuleFragment }
            (page() as MapListModuleFragment).toolbar!!.menu.performIdentifierAction(item, 0)
            idleUntil { page() is TourPlannerFragment || page() is GeometryPickerFragment }
            page().also { activity.popToRoot() }
        }
        assertTrue(create(MyPageAction.OPEN_ROUTES, R.id.item_create_route) is TourPlannerFragment)
        // the editors ask for the new object's point first
        val conditionPicker = create(MyPageAction.OPEN_CONDITIONS, R.id.item_create_condition) as GeometryPickerFragment
        assertTrue(conditionPicker.targetFragment is EditConditionFragment)
        val facilityPicker = create(MyPageAction.OPEN_FACILITY_LOCATIONS, R.id.item_create_facility) as GeometryPickerFragment
        assertTrue(facilityPicker.targetFragment is FacilityEditFragment)
    }

    /**
     * "Add image" on a new POI: the picked file (a PNG's content Uri) shows as a thumbnail, its long-press menu's "Edit
     * image" opens its licence page, and the image reaches the stand-in with the POI and the licence picked there.
     */
    @Test
    fun pickedImageIsAddedAndUploadedWithTheLicencePickedOnItsPage() {
        val activity = startApp()
        val editor = createFromMyPage(activity, MyPageAction.OPEN_POIS, R.id.item_create_poi) as EditPoiFragment
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val photo = Uri.parse("content://com.example.photos/bench.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { png.toByteArray().inputStream() }
        editor.requireView().findViewById<View>(R.id.button_add_image).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        val thumbnail = { views(editor.view).filterIsInstance<ImageView>().firstOrNull { it.transitionName != null && it.drawable != null } }
        idleUntil { thumbnail() != null }

        thumbnail()!!.performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val edit = menu.menu.getItem(0).also { assertEquals(app.getString(R.string.edit_image), it.title) }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(edit)
        val page = { editor.childFragmentManager.fragments.filterIsInstance<ImageLicenseFragment>().firstOrNull()?.view }
        idleUntil { "CC BY 4.0" in texts(page()) }
        val options = page()!!.findViewById<ViewGroup>(R.id.license_layout)
        (0 until options.childCount).map { options.getChildAt(it) }.first { "CC BY 4.0" in texts(it) }.performClick()
        val model = ViewModelProvider(editor)[PoiDetailViewModel::class.java].asLiveData()
        idleUntil { model.value?.images?.single()?.meta?.license != null }
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        val image = onStandIn(RepositoryManager.instance(app).pois, model.value!!).path("images").single()
        assertEquals("cc-by-4.0", image.path("meta").path("license").path("id").asText())
        // My page's media teaser shows the photo, once the images' sync (the sync adapter's on a device) has it (an image
        // snippet's overlay icon threw in a layout that had no room for it)
        assertNull(RepositoryManager.instance(app).images.sync(SyncTrigger.USER, true))
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        val media = { activity.currentPage?.childFragmentManager?.findFragmentByTag("media_gallery_teaser")?.view }
        assertTrue(idleUntil { views(media()).any { it is OoiSnippetView && it.isShown } })
    }

    /** The POI's category opens the category picker under its title (the toolbar its page sets up). */
    @Test
    fun categoryOpensThePickerUnderItsTitle() {
        val activity = startApp()
        val editor = EditPoiFragment.create(null, ApiLocation(47.0765, 12.7506))
        activity.showPage(editor, null)
        idleUntil { editor.view != null }
        editor.requireView().findViewById<View>(R.id.button_poi_category).performClick()
        val picker = { editor.childFragmentManager.fragments.filterIsInstance<FavoriteActivitiesFragment>().firstOrNull()?.view }
        idleUntil { picker() != null }
        assertEquals(app.getString(R.string.choose_category), picker()!!.findViewById<Toolbar>(R.id.toolbar).title)
    }

    /**
     * A recorded and uploaded track, cropped at both ends on its crop page (the track editor's map button), is saved shortened,
     * with its share of its time; uploaded again, it keeps the cropped path and the typed title, and the crop page opens again for it.
     * Native graphics, as on a device: the range bar's finish icon is decoded as a bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRecordedTrackIsCroppedOnItsCropPage() {
        val tracks = RepositoryManager.instance(app).tracks
        val line = (0..20).map { ApiLocation(47.07 + it * 0.001, 12.69) }
        val path = TourPath.builder()
            // as the recorder saves it: the recorded line, then its one-point end marker
            .segments(listOf(line, line.takeLast(1)).map { Segment.builder().from(LineString.builder().coordinates(it).build()).build() })
            .meta(TourPath.Meta.builder().summary(TourPathSummary.builder().length(2200.0).build()).build())
            .build()
        val track = tracks.create(tracks.newItem(Bundle().apply { putString(TracksRepository.ARG_TITLE, "Recorded walk") })!!
            .newBuilder().path(path).bbox(path.bbox).metrics(Metrics.builder().length(2200).duration(Duration.builder().minimal(20.0).build()).build()).build())!!.sync()!!
        // uploaded before its crop, as the recorder's Finish does
        assertNull(tracks.sync(SyncTrigger.USER, false))

        val activity = startApp()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        activity.showPage(EditTrackFragment.newInstance(track, EditTrackFragment.Origin.EDIT_TRACK), null)
        val edit = { page()?.view?.findViewById<View>(R.id.static_map_button_edit) }
        // shown (with the editor's form) once the track has loaded, as a user sees it: a tap before goes nowhere
        idleUntil { edit()?.run { isShown && isEnabled } == true }
        // Complete tour (two lines) stood lower than Delete and Save; the profile lay over the toolbar, its chart over the
        // static map and the title: the profile's header lies under the toolbar, the form under the header
        val editor = page()!!.requireView()
        assertEquals(1, listOf(R.id.button_delete, R.id.button_left, R.id.button_right).map { editor.findViewById<View>(it).top }.distinct().size)
        val toolbar = editor.findViewById<View>(R.id.toolbar)
        val profile = views(editor).single { it is OoiElevationProfileView }
        assertTrue(windowAt(profile)[1] >= windowAt(toolbar)[1] + toolbar.height)
        for (form in listOf(R.id.static_map_layout, R.id.edit_title)) assertTrue(windowAt(editor.findViewById(form))[1] >= windowAt(profile)[1] + profile.height)
        // the header's descent and ascent icons, each before its value, drawn apart (both were the same grey disc)
        val row = profile.findViewById<ViewGroup>(R.id.elevation_profile_header_layout)
        val icon = { value: Int -> (row.getChildAt(row.indexOfChild(row.findViewById(value)) - 1) as ImageView).drawable.toBitmap() }
        assertFalse(icon(R.id.elevation_descent_text).sameAs(icon(R.id.elevation_ascent_text)))
        edit()!!.performClick()
        val range = { (page() as? TrackCropFragment)?.view?.findViewById<RangeBar>(R.id.crop_track_range)?.takeIf { it.isShown && it.width > 0 } }
        idleUntil { range() != null }
        // the page looks at the track (its box, as the recorder saves it, is where the map's camera goes)
        val map = shownMap(activity)
        assertTrue(idleUntil(tick = 300) { map.cameraPosition.target.run { path.bbox.contains(ApiLocation(latitude, longitude)) } })

        // the left thumb dragged to a quarter, the right one to three quarters
        val bar = range()!!
        for ((from, to) in listOf(0f to 0.25f, 1f to 0.75f)) {
            for ((action, at) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * at, bar.height / 2f, 0))
            }
        }
        // the distance and the times, labelled in the panel under the map (they stood unlabelled under the toolbar)
        val panel = page()!!.requireView().findViewById<View>(R.id.llDistance)
        assertTrue(texts(panel).containsAll(listOf(app.getString(R.string.tacho_total_distance), app.getString(R.string.start), app.getString(R.string.finish))))
        val (start, end) = panel.findViewById<View>(R.id.crop_time_start) to panel.findViewById<View>(R.id.crop_time_end)
        assertTrue(windowAt(end)[0] > windowAt(start)[0] + start.width)
        page()!!.requireView().findViewById<View>(R.id.crop_track_button).performClick()
        idleUntil { page() !is TrackCropFragment }
        val saved = tracks.load(SyncUtils.getLocalId(track))!!.sync()!!
        assertTrue("saved length ${saved.metrics.length}", saved.metrics.length in 900..1300)
        // its middle half keeps half of its 20 minutes
        assertEquals(10.0, saved.metrics.duration.minimal, 1.5)
        // a title typed in the editor showing the crop; the sync that the crop's save requested uploads the cropped path, and
        // Save is tapped before the editor has taken the answer (on a device the sync runs on its own thread); after the
        // sync that Save requests the uploaded track keeps its path and the title
        idleUntil { views(page()?.view).any { it is TextView && it.isShown && it.text == app.getString(R.string.undo_crop) } }
        page()!!.requireView().findViewById<EditText>(R.id.edit_title).setText("Krimml walk")
        assertNull(tracks.sync(SyncTrigger.USER, false))
        page()!!.requireView().findViewById<View>(R.id.button_left).performClick()
        idleUntil { page() !is EditTrackFragment }
        assertNull(tracks.sync(SyncTrigger.USER, false))
        val uploaded = tracks.load(SyncUtils.getLocalId(track))!!.sync()!!
        assertEquals("Krimml walk" to true, uploaded.title to (uploaded.path != null))
        // the crop after the first upload is kept on the device and the stand-in, with its original and cut times (the crop's
        // sync sent no path, and the answer brought the uncropped one back); synced, the path is no longer flagged modified:
        // an update that changes no path sends none
        val cut = { p: TourPath -> listOf(p.asGeoJson().joinedCoordinates().size, p.original != null, p.meta.summary.cutStartTime) }
        assertEquals(cut(saved.path) to false, cut(uploaded.path) to uploaded.path.isModified)
        assertEquals(saved.path.meta.summary.cutStartTime.toString(), onStandIn(tracks, uploaded).path("path").path("meta").path("summary").path("cutStartTime").asText())
        // cropped again after the upload: the page shows its controls for the cropped track
        activity.showPage(EditTrackFragment.newInstance(uploaded, EditTrackFragment.Origin.EDIT_TRACK), null)
        idleUntil { edit()?.run { isShown && isEnabled } == true }
        edit()!!.performClick()
        idleUntil { range() != null }
        assertTrue(page()!!.requireView().findViewById<View>(R.id.crop_track_button).isShown)
    }

    /**
     * A recorded line (with its times) and a stretch added after it in the editor (without times): its crop page opens; the
     * right thumb dragged onto the start and back to the end leaves the track as it was, and back closes the page without
     * asking to save it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCropDraggedBackToTheWholeTrackLeavesItAsItWas() {
        val line = (0..20).map { ApiLocation(47.07 + it * 0.001, 12.69) }
        val times = ObjectMappers.getSharedMapper().valueToTree<ObjectNode>(mapOf("times" to line.indices.map { 1_700_000_000_000L + it * 60_000L }))
        val recorded = Segment.builder().from(GeoJsonFeatureCollection.builder().features(listOf(LineString.builder().coordinates(line).build().asFeature(times))).build()).build()
        val added = Segment.builder().from(LineString.builder().coordinates(listOf(line.last(), ApiLocation(47.095, 12.69))).build()).build()
        val (page, track) = cropPage(listOf(recorded, added), 2700)
        val bar = page.requireView().findViewById<RangeBar>(R.id.crop_track_range)
        for ((from, to) in listOf(1f to 0f, 0.5f to 1f)) {
            for ((action, at) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * at, bar.height / 2f, 0))
            }
        }
        page.requireActivity().onBackPressed()
        assertTrue(idleUntil { !page.isAdded })
        val kept = RepositoryManager.instance(app).tracks.load(SyncUtils.getLocalId(track))!!.sync()!!
        val cut = { p: TourPath -> listOf(p.asGeoJson().joinedCoordinates().size, p.meta.summary.cutStartTime) }
        assertEquals(cut(track.path), cut(kept.path))
    }

    /** A recorded track (times on every point) cropped on its crop page, reset there (Yes) and then saved: it is saved with the times of the whole track. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCropResetBeforeItsSaveKeepsTheWholeTracksTimes() {
        val line = (0..20).map { ApiLocation(47.07 + it * 0.001, 12.69) }
        val timed = { points: List<ApiLocation>, from: Int -> Segment.builder().from(GeoJsonFeatureCollection.builder().features(listOf(LineString.builder().coordinates(points).build()
            .asFeature(ObjectMappers.getSharedMapper().valueToTree<ObjectNode>(mapOf("times" to points.indices.map { 1_700_000_000_000L + (from + it) * 60_000L }))))).build()).build() }
        val (page, track) = cropPage(listOf(timed(line, 0), timed(line.takeLast(1), 20)), 2200)
        val bar = page.requireView().findViewById<RangeBar>(R.id.crop_track_range)
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.25f, MotionEvent.ACTION_UP to 0.25f)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * at, bar.height / 2f, 0))
        }
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.crop_track_reset, 0)
        val dialog = { (page.childFragmentManager.findFragmentByTag("TAG_ALERT_DIALOG_RESET") as? AlertDialogFragment)?.dialog as? MaterialDialog }
        assertTrue(idleUntil { dialog()?.isShowing == true })
        tap(dialog()!!.getActionButton(WhichButton.POSITIVE))
        idleUntil { dialog() == null }
        page.requireView().findViewById<View>(R.id.crop_track_button).performClick()
        assertTrue(idleUntil { !page.isAdded })
        val summary = RepositoryManager.instance(app).tracks.load(SyncUtils.getLocalId(track))!!.sync()!!.path.meta.summary
        assertEquals(listOf(0L, 1_200_000L), listOf(summary.cutStartTime, summary.cutEndTime))
    }

    /** A track of [segments] and [length] m, saved on the device, and its crop page open (its range bar shown). */
    private fun cropPage(segments: List<Segment>, length: Int): Pair<TrackCropFragment, Track> {
        val tracks = RepositoryManager.instance(app).tracks
        val path = TourPath.builder().segments(segments).meta(TourPath.Meta.builder().summary(TourPathSummary.builder().length(length.toDouble()).build()).build()).build()
        val track = tracks.create(tracks.newItem(Bundle().apply { putString(TracksRepository.ARG_TITLE, "Recorded walk") })!!
            .newBuilder().path(path).bbox(path.bbox).metrics(Metrics.builder().length(length).duration(Duration.builder().minimal(20.0).build()).build()).build())!!.sync()!!
        val activity = startApp()
        val page = TrackCropFragment.newInstance(track.id)
        activity.showPage(page, null)
        assertTrue(idleUntil { page.view?.findViewById<RangeBar>(R.id.crop_track_range)?.run { isShown && width > 0 } == true })
        return page to track
    }

    /**
     * A GPX file opened with the app, in the tour editor: the category picker closes itself only (the editor keeps its
     * form), and the typed title and short description reach the stand-in with the picked category and a tag picked in
     * its Details.
     */
    @Test
    fun tourEditorKeepsItsFormWhenACategoryIsPickedAndUploadsIt() {
        val gpx = File(app.cacheDir, "walk.gpx").apply {
            writeText(
                "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Walk</name><trkseg><trkpt lat=\"47.0773\" " +
                    "lon=\"12.7524\"></trkpt><trkpt lat=\"47.0790\" lon=\"12.7420\"></trkpt></trkseg></trk></gpx>"
            )
        }
        val activity = startApp(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        idleUntil { (page() as? TourEditFragment)?.view?.findViewById<View>(R.id.edit_title)?.isShown == true }
        val editor = page() as TourEditFragment
        // a user types for longer than the second in which the import stamped the tour on the server: the sync's merge
        // keeps the newer side, and the app stamps its edits in whole seconds
        Thread.sleep(1000)
        val form = editor.requireView()
        form.findViewById<EditText>(R.id.edit_title).setText("Pasterze glacier walk")
        form.findViewById<EditText>(R.id.edit_tour_short_description).setText("Along the Gamsgrube trail from the Franz-Josefs-Höhe")
        pick(editor, R.id.selection_button_category, "Mountain biking")
        assertEquals("Mountain biking", form.findViewById<SelectionButton>(R.id.selection_button_category).subText)
        // Details shows the category's tag groups one under the other: a finger picks Singletrail in the second, Surface
        // (it lay beside the first, off the screen), on its page over the Details (it stood in the room left below them)
        val detailsButton = form.findViewById<View>(R.id.selection_button_details)
        detailsButton.requestRectangleOnScreen(Rect(0, 0, detailsButton.width, 3 * detailsButton.height), true) // clear of the button bar
        idle()
        tap(detailsButton)
        val details = { editor.childFragmentManager.fragments.filterIsInstance<EditDetailsFragment>().firstOrNull() }
        val surface = { views(details()?.view).filterIsInstance<SelectionButton>().firstOrNull { it.text == "Surface" && it.isShown && it.width > 0 } }
        assertTrue(idleUntil { surface() != null })
        tap(surface()!!)
        val options = { details()?.childFragmentManager?.fragments?.filterIsInstance<SelectionDialogFragment>()?.firstOrNull()?.view }
        idleUntil { "Singletrail" in texts(options()) }
        tap(views(options()).filterIsInstance<TextView>().first { it.text == "Singletrail" })
        idle()
        activity.onBackPressed() // back on the option page returns to the Details (it closed them both)
        idleUntil { options() == null }
        assertEquals("Singletrail", surface()!!.subText)
        activity.onBackPressed()
        idleUntil { details() == null }
        val tour = ViewModelProvider(editor)[TourViewModel::class.java].asLiveData()
        form.findViewById<View>(R.id.button_left).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.alert_save_tour_text), ShadowToast.getTextOfLatestToast())

        val stored = onStandIn(RepositoryManager.instance(app).tours, tour.value!!)
        assertEquals("Pasterze glacier walk", stored.path("title").asText())
        assertEquals("Along the Gamsgrube trail from the Franz-Josefs-Höhe", stored.path("texts").path("short").asText())
        assertEquals("Mountain biking", stored.path("category").path("title").asText())
        assertEquals(listOf("singletrail"), stored.path("properties").map { it.path("name").asText() })
    }

    /**
     * In the DMS mode, a cross-country skiing tour whose technique is picked in its Details reaches the stand-in with no
     * grooming day (it had 1 January 1970).
     */
    @Test
    @Config(qualifiers = "+mcc999")
    fun skiingTourWithAPickedTechniqueIsSavedWithoutAGroomingDay() {
        val gpx = File(app.cacheDir, "loipe.gpx").apply {
            writeText(
                "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Loipe</name><trkseg><trkpt lat=\"47.0773\" " +
                    "lon=\"12.7524\"></trkpt><trkpt lat=\"47.0790\" lon=\"12.7420\"></trkpt></trkseg></trk></gpx>"
            )
        }
        val activity = startApp(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml"))
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        idleUntil { (page() as? TourEditFragment)?.view?.findViewById<View>(R.id.edit_title)?.isShown == true }
        val editor = page() as TourEditFragment
        Thread.sleep(1000) // as above: edits stamped after the import's second
        val form = editor.requireView()
        form.findViewById<EditText>(R.id.edit_title).setText("Loipe at the Franz-Josefs-Höhe")
        pick(editor, R.id.selection_button_category, "Cross-country skiing")
        form.findViewById<View>(R.id.selection_button_details).performClick()
        idle()
        val details = { editor.childFragmentManager.fragments.filterIsInstance<EditDetailsFragment>().firstOrNull() }
        val technique = { details()?.view?.findViewById<View>(R.id.btn_skiing_technique)?.takeIf { it.isShown } }
        assertTrue(idleUntil { technique() != null })
        technique()!!.performClick()
        val options = { details()?.childFragmentManager?.fragments?.filterIsInstance<SelectionDialogFragment>()?.firstOrNull()?.view }
        idleUntil { "Classic" in texts(options()) }
        tap(views(options()).filterIsInstance<TextView>().first { it.text == "Classic" })
        idle()
        activity.onBackPressed()
        idleUntil { options() == null }
        activity.onBackPressed()
        idleUntil { details() == null }
        val tour = ViewModelProvider(editor)[TourViewModel::class.java].asLiveData()
        form.findViewById<View>(R.id.button_left).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        val winterInfo = onStandIn(RepositoryManager.instance(app).tours, tour.value!!).path("winterInfo")
        assertEquals(listOf("classic"), winterInfo.path("crossCountrySkiingTechniques").map { it.asText() })
        assertTrue(winterInfo.toString(), winterInfo.path("lastGrooming").let { it.isMissingNode || it.isNull })
    }

    /** A new condition: its title, texts, day and activity (the picker's Apply closes the picker only) reach the stand-in. */
    @Test
    fun newConditionKeepsItsTitleAndPickedActivityOnTheStandIn() {
        val editor = createFromMyPage(startApp(), MyPageAction.OPEN_CONDITIONS, R.id.item_create_condition) as EditConditionFragment
        val form = editor.requireView()
        form.findViewById<EditText>(R.id.edit_title).setText("Fresh snow on the Gamsgrube trail")
        form.findViewById<EditText>(R.id.edit_text_condition_text).setText("20 cm of fresh snow since yesterday")
        form.findViewById<EditText>(R.id.edit_text_condition_risk_description).setText("Icy patches in the tunnels")
        form.findViewById<EditText>(R.id.edit_text_condition_weather_description).setText("Sunny, cold")
        form.findViewById<View>(R.id.btn_day_of_inspection).performClick()
        idle()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        val day = (editor.childFragmentManager.findFragmentByTag(DatePickerFragment::class.java.name) as DialogFragment).dialog as DatePickerDialog
        day.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pick(editor, R.id.button_condition_activity, "Hiking")
        val condition = ViewModelProvider(editor)[ConditionViewModel::class.java].asLiveData()
        form.findViewById<View>(R.id.button_left).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.alert_save_text), ShadowToast.getTextOfLatestToast())

        val stored = onStandIn(RepositoryManager.instance(app).conditions, condition.value!!)
        assertEquals("Fresh snow on the Gamsgrube trail", stored.path("title").asText())
        assertEquals("20 cm of fresh snow since yesterday", stored.path("texts").path("long").asText())
        assertEquals("Icy patches in the tunnels", stored.path("texts").path("riskDescription").asText())
        assertEquals("Sunny, cold", stored.path("texts").path("weatherDescription").asText())
        assertTrue(stored.path("dayOfInspection").asText().startsWith("%tF".format(yesterday)))
        assertEquals("Hiking", stored.path("activity").path("title").asText())
    }

    private fun windowAt(view: View) = IntArray(2).also { view.getLocationInWindow(it) }
}

/** Taps [button] of the editor and [titles] in the category picker that it opens (then Apply, where it has one). */
internal fun pick(editor: BaseEditOoiFragment<*, *>, button: Int, vararg titles: String) {
    editor.requireView().findViewById<View>(button).performClick()
    val picker = { editor.takeIf { it.isAdded }?.childFragmentManager?.fragments?.filterIsInstance<FavoriteActivitiesFragment>()?.firstOrNull()?.view }
    idleUntil { texts(picker()).containsAll(titles.toList()) }
    for (title in titles) {
        views(picker()).filterIsInstance<TextView>().first { it.text.toString() == title }.performClick()
        idle()
    }
    picker()?.findViewById<View>(R.id.standard_action_button)?.performClick()
    idleUntil { picker() == null }
    assertTrue("the editor stays open", editor.isResumed)
}

/** My page's list of [action], its "Create" [item]: the geometry picker, with a point picked. */
internal fun pickerFromMyPage(activity: MainActivity, action: MyPageAction, item: Int): GeometryPickerFragment {
    val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
    activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
    idleUntil { page() is MyPageFragment }
    (page() as MyPageFragment).onAction(action)
    idleUntil { page() is MapListModuleFragment }
    (page() as MapListModuleFragment).toolbar!!.menu.performIdentifierAction(item, 0)
    idleUntil { page() is GeometryPickerFragment }

    val picker = page() as GeometryPickerFragment
    ViewModelProvider(picker)[EditorViewModel::class.java]
        .setGeoJson(Point.builder().coordinates(ApiLocation(47.0765, 12.7506)).build())
    idleUntil { picker.requireView().findViewById<View>(R.id.button_save).isEnabled }
    return picker
}

/** My page's list of [action], its "Create" [item] and a point picked on the geometry picker: the new object's editor. */
internal fun createFromMyPage(activity: MainActivity, action: MyPageAction, item: Int): Fragment {
    val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
    pickerFromMyPage(activity, action, item).requireView().findViewById<View>(R.id.button_save).performClick()
    // the editor's form shows once it has its new object, as the user sees it
    idleUntil { page() !is GeometryPickerFragment && page()?.view?.findViewById<View>(R.id.edit_title)?.isShown == true }
    return page()!!
}

/** [ooi] as the stand-in keeps it once [repository] is synced, read with the user's session. */
internal fun onStandIn(repository: Repository<*>, ooi: OoiDetailed): JsonNode {
    // the sync the save requests (run by the system's sync adapter on a device; true: with the images)
    assertNull(repository.sync(SyncTrigger.USER, true))
    val localId = SyncUtils.getLocalId(ooi)
    val id = RepositoryManager.instance(RuntimeEnvironment.getApplication()).mapLocalIdsToBackendIds(listOf(localId))[localId]
    val read = URL("https://localhost:8443/api/v2/project/hohetauern/contents/$id?key=standin-api-key").openConnection()
    read.setRequestProperty("Authorization", "Bearer " + OAX(RuntimeEnvironment.getApplication()).communityX().user().autoLogin().sync()!!.session!!.token)
    return ObjectMapper().readTree(read.getInputStream()).path("contents").single()
}
