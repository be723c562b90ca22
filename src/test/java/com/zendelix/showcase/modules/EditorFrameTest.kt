package com.zendelix.showcase.modules

import android.app.Application
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.TracksRepository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.content.details.EditImagesFragment
import com.zendelix.showcase.viewmodel.EditorViewModel
import com.zendelix.showcase.viewmodel.PoiDetailViewModel
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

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
        // My page's "My POIs", its "Create"
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { page() is MyPageFragment }
        (page() as MyPageFragment).onAction(MyPageAction.OPEN_POIS)
        idleUntil { page() is MapListModuleFragment }
        (page() as MapListModuleFragment).toolbar!!.menu.performIdentifierAction(R.id.item_create_poi, 0)
        idleUntil { page() is GeometryPickerFragment }

        val picker = page() as GeometryPickerFragment
        ViewModelProvider(picker)[EditorViewModel::class.java]
            .setGeoJson(Point.builder().coordinates(ApiLocation(47.0765, 12.7506)).build())
        idleUntil { picker.requireView().findViewById<View>(R.id.button_save).isEnabled }
        picker.requireView().findViewById<View>(R.id.button_save).performClick()
        // the editor's form shows once it has its new POI, as the user sees it
        idleUntil { (page() as? EditPoiFragment)?.view?.findViewById<View>(R.id.edit_title)?.isShown == true }
        val editor = page() as EditPoiFragment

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
        val titles = { texts(page()?.view).filter { it == "Bench above the Pasterze" || it == "Spring below the Hofmannshütte" } }
        idleUntil { titles().size == 2 }
        assertEquals(listOf("Spring below the Hofmannshütte", "Bench above the Pasterze"), titles())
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

    /** An image's licence, picked on its page from the stand-in's platform licences, is kept on the POI's image. */
    @Test
    fun imageLicencePickedOnItsPageIsKeptOnTheImage() {
        val activity = startApp()
        val editor = EditPoiFragment.create(null, ApiLocation(47.0765, 12.7506))
        activity.showPage(editor, null)
        idleUntil { editor.view != null }
        val model = ViewModelProvider(editor)[PoiDetailViewModel::class.java]
        idleUntil { model.asLiveData().value != null }
        model.addImage(Image.builder().id("photo-1").meta(Meta.builder().build()).build())
        idleUntil { model.asLiveData().value?.images?.isNotEmpty() == true }

        val images = editor.childFragmentManager.findFragmentByTag("edit_images_fragment") as EditImagesFragment
        editor.onImageAction(images, "photo-1", EditImagesFragment.ImageAction.EDIT)
        val page = { editor.childFragmentManager.fragments.filterIsInstance<ImageLicenseFragment>().firstOrNull()?.view }
        idleUntil { "CC BY 4.0" in texts(page()) }
        val options = page()!!.findViewById<ViewGroup>(R.id.license_layout)
        (0 until options.childCount).map { options.getChildAt(it) }.first { "CC BY 4.0" in texts(it) }.performClick()
        idleUntil { model.asLiveData().value?.images?.single()?.meta?.license != null }
        assertEquals("cc-by-4.0", model.asLiveData().value!!.images.single().meta.license?.id)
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
     * A recorded track, cropped at both ends on its crop page (the track editor's map button), is saved shortened.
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
            .newBuilder().path(path).metrics(Metrics.builder().length(2200).build()).build())!!.sync()!!

        val activity = startApp()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        activity.showPage(EditTrackFragment.newInstance(track, EditTrackFragment.Origin.EDIT_TRACK), null)
        val edit = { page()?.view?.findViewById<View>(R.id.static_map_button_edit) }
        // shown (with the editor's form) once the track has loaded, as a user sees it: a tap before goes nowhere
        idleUntil { edit()?.run { isShown && isEnabled } == true }
        edit()!!.performClick()
        val range = { (page() as? TrackCropFragment)?.view?.findViewById<RangeBar>(R.id.crop_track_range)?.takeIf { it.isShown && it.width > 0 } }
        idleUntil { range() != null }

        // the left thumb dragged to a quarter, the right one to three quarters
        val bar = range()!!
        for ((from, to) in listOf(0f to 0.25f, 1f to 0.75f)) {
            for ((action, at) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * at, bar.height / 2f, 0))
            }
        }
        page()!!.requireView().findViewById<View>(R.id.crop_track_button).performClick()
        idleUntil { page() !is TrackCropFragment }
        val saved = tracks.load(SyncUtils.getLocalId(track))!!.sync()!!
        assertTrue("saved length ${saved.metrics.length}", saved.metrics.length in 900..1300)
    }
}
