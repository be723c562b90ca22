package com.zendelix.showcase.offline

import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import java.io.File
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.hohetauern.R
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.ToggleDataSource
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.map.layers.MapLayerStore
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.modules.OfflineMapDetailsFragment
import com.zendelix.showcase.modules.OfflineSnippetFragment
import com.zendelix.showcase.offline.OfflineMapDownloadTask.DownloadType
import com.zendelix.standin.mapbox.ShadowMapSnapshotter
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.tap
import androidx.appcompat.widget.Toolbar
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Offline content and maps: a user without offline access is stopped; one with it saves an object and a map area, sees both listed, deletes the area and removes the object; the download's choice saves an object with its images. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMapSnapshotter::class])
class OfflineJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startStandIns(online = true)
    }

    /** The hut's page asks to save it offline, as its download button does; gives the page and the service start it made. */
    private fun requestDownload(activity: MainActivity): Pair<ContentRequests, Intent?> {
        val page = ContentRequests.forId("4001", OoiType.HUT)
        activity.showPage(page, null)
        idleUntil { page.detailed != null }
        VerboseAction.REQUEST_DOWNLOAD.perform(page, page.detailed!!, emptyList())
        idleUntil { shadowOf(app).peekNextStartedService() != null || page.childFragmentManager.fragments.any { it is KnowledgePageSliderDialog } }
        return page to shadowOf(app).nextStartedService
    }

    private fun runService(intent: Intent) {
        val service = Robolectric.buildService(SaveOfflineService::class.java, intent).create().startCommand(0, 1)
        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        service.destroy() // stopped, Android ends it (it read as running still, for the next test too)
    }

    private fun listed(activity: MainActivity, type: DownloadType): List<OoiSnippet> {
        val page = OfflineSnippetFragment.newInstance(activity, type)
        activity.showPage(page, null)
        var list: SnippetListFragment? = null
        idleUntil {
            list = page.takeIf { it.isAdded }?.childFragmentManager?.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment
            list?.let { it.snippets.isNotEmpty() || it.emptyView?.visibility == View.VISIBLE } == true
        }
        return list!!.snippets
    }

    private fun local(snippet: OoiSnippet) = ((snippet as OtherSnippet).data as OfflineMapSnippetData).localOfflineMapId

    // One test: the app's user and map singletons live as long as the Robolectric sandbox, so the two users take turns in one app.
    @Test
    fun onlyAUserWithOfflineAccessSavesAnObjectAndAnAreaSeesBothAndDeletesTheArea() {
        // Anna has no offline access: the check stops her, and the page shows what saving offline offers
        assertTrue(OAX(app).communityX().user().login("anna@example.org", "glockner").sync()!!.isSuccess)
        val activity = startApp()
        val (page, refused) = requestDownload(activity)
        assertNull(refused)
        assertTrue(page.childFragmentManager.fragments.any { it is KnowledgePageSliderDialog })

        // Max has it (the offline-storage feature); he signs in, and his profile syncs (Robolectric runs no sync manager)
        OAX(app).communityX().user().logout().sync()
        signIn("max@example.org", "venediger")
        val profile = UserProfileLiveData.getInstance(app).apply { observeForever { } }
        idleUntil { profile.value?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true }
        runService(requestDownload(activity).second!!)
        // the device's offline maps match each saved area with its region on this device, one save after the other
        idleUntil { OfflineMapsLiveData.getOfflineMapId(app, "4001") != null }
        assertEquals(listOf("Erzherzog-Johann-Hütte"), listed(activity, DownloadType.OOI).map { it.title })
        runService(Intent(app, SaveOfflineService::class.java).putExtra("lat_lng_bounds", LatLngBounds.from(47.10, 12.76, 47.05, 12.68)))
        idleUntil { OfflineMapsLiveData.findInstance(app)?.value?.snippets()?.count { local(it) != null } == 2 }

        val areas = listed(activity, DownloadType.MAP)
        assertEquals(1, areas.size)
        // the area is on this device: its list entry names its offline region
        assertTrue(local(areas[0]) != null)
        // a list of both kinds holds the hut and the area
        var both: List<OoiSnippet>? = null
        ToggleDataSource(true, true).loadPage(OAX(app), 20, null) { pager -> pager!!.next().async { both = it } }
        idleUntil { both != null }
        assertEquals(listOf("4001", areas[0].id), both!!.map { it.id })

        // a tap on the area's entry opens its page, which deletes it from the account, once confirmed (the user now shows
        // the winter map)
        MapLayerStore.getInstance(app).saveBaseMap(UserMapLiveData.factory.get(app).value!!.findMapByName("winter")!!)
        val rows = (activity.currentPage!!.childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment).recyclerView
        rows.apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }.getChildAt(0).performClick()
        idleUntil { activity.currentPage is OfflineMapDetailsFragment }
        val details = activity.currentPage as OfflineMapDetailsFragment
        idleUntil { details.view != null }
        // its header shows a snapshot of the area's map (the summer map, though the user now shows the winter map), and
        // its size on this device is given
        val preview = details.requireView().findViewById<ImageView>(R.id.image_map_preview)
        val size = details.requireView().findViewById<TextView>(R.id.text_estimated_size)
        idleUntil { preview.drawable != null && size.text.isNotEmpty() }
        assertTrue(preview.drawable != null && size.text.isNotEmpty())
        // saved on this device, the area's map data can be updated (the button was hidden exactly then)
        val reload = details.requireView().findViewById<SelectionButton>(R.id.button_reload_data)
        assertTrue(reload.isShown && reload.text.toString() == app.getString(R.string.update_map_data))
        details.requireView().findViewById<View>(R.id.button_delete_from_account).performClick()
        idleUntil { details.childFragmentManager.findFragmentByTag("TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT") != null }
        val confirm = details.childFragmentManager.findFragmentByTag("TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT") as AlertDialogFragment
        (confirm.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { activity.currentPage != details }
        assertTrue(listed(activity, DownloadType.MAP).isEmpty())
        assertEquals(1, listed(activity, DownloadType.OOI).size)

        // the hut's page reads Downloaded; tapped, it asks, and OK removes the content from the device (it did nothing):
        // the item reads Download again, and Offline content no longer lists the hut
        val hut = ContentRequests.forId("4001", OoiType.HUT)
        activity.showPage(hut, null)
        idleUntil { hut.detailed != null }
        val menu = hut.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(app.getString(R.string.button_title_downloaded), menu.findItem(R.id.ooi_menu_download).title)
        menu.performIdentifierAction(R.id.ooi_menu_download, 0)
        val remove = { hut.childFragmentManager.findFragmentByTag(VerboseAction.REQUEST_DOWNLOAD.name) as? AlertDialogFragment }
        idleUntil { remove()?.dialog?.isShowing == true }
        tap((remove()!!.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE))
        assertTrue(idleUntil { menu.findItem(R.id.ooi_menu_download).title == app.getString(R.string.download) })
        assertTrue(listed(activity, DownloadType.OOI).isEmpty())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    fun theDownloadChoiceSavesTheObjectWithItsImages() {
        // Sepp, the member, on the Krimml Waterfalls (three images): Download asks whether to save them too; ticked,
        // Download keeps the object and its images offline (nothing but its map was saved)
        signIn("sepp@example.org", "kaprun")
        val poi = ContentRequests.forId("3002", OoiType.POI)
        startApp().showPage(poi, null)
        idleUntil { poi.detailed != null }
        poi.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_download, 0)
        val choice = { poi.childFragmentManager.findFragmentByTag(VerboseAction.REQUEST_DOWNLOAD.name) as? AlertDialogFragment }
        idleUntil { choice()?.dialog?.isShowing == true }
        assertTrue((choice()!!.dialog as MaterialDialog).getCheckBoxPrompt().isChecked)
        tap((choice()!!.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE))
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        runService(shadowOf(app).nextStartedService)
        assertTrue(RepositoryManager.instance(app).getRepositoryByType(Repository.Type.OFFLINE).hasId("3002"))
        assertEquals(3, File(app.filesDir, "sync_offline").list()?.size)
    }

    /**
     * The area-saving overlay (400 x 300 px, its box from 21,21 to 379,279): its top left handle dragged to 60,50 reports
     * the box as dragged, before the overlay is drawn again (it reported the box last drawn).
     */
    @Test
    fun theSavingAreaDraggedIsTheOneReported() {
        val view = MapSavingView(app, null)
        view.layout(0, 0, 400, 300)
        val reported = mutableListOf<Rect>()
        view.setOnSavingRectChangedListener { reported.add(it) }
        val time = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 21f, 21f, 0))
        view.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 60f, 50f, 0))
        assertEquals(listOf(Rect(60, 50, 379, 279)), reported)
    }
}
