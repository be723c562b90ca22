package com.zendelix.showcase.modules

import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.RequestedSyncs
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.content.comment.CommentListItemView
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.content.details.EditSignpostFragment
import com.zendelix.showcase.content.details.FacilityDetailsFragment
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsAndLabelsView
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.goOnline
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.tap
import com.zendelix.showcase.texts
import com.zendelix.showcase.viewmodel.FacilityViewModel
import com.zendelix.showcase.viewmodel.TaskViewModel
import com.zendelix.showcase.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Facilities and their tasks, which the app offers in its DMS mode (README: the resource set +mcc999) to a user with
 * the permissions on them: Lena, one of the national park rangers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+mcc999")
class FacilityJobsTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startStandIns()
        signIn("lena@example.org", "krimml")
    }

    /**
     * Lena, who may make facilities, finds "My facilities" on My page, which counts her facility of the stand-in once
     * Sync now brought it; a facility made there (a point, its title and location number, the category "Signpost" and
     * in its Signpost editor a pole picked from the stand-in's list) reaches the stand-in.
     */
    @Test
    fun facilityMadeFromMyFacilitiesReachesTheStandIn() {
        goOnline()
        val activity = startApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        val myPage = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)?.view }
        idleUntil { "My facilities" in texts(myPage()) }
        assertTrue(texts(myPage()).toString(), "My facilities" in texts(myPage()))
        val count = { views(myPage()).filterIsInstance<SelectionButton>().single { it.text == "My facilities" }.subText }
        myPage()!!.findViewById<View>(R.id.button_synchronize).performClick()
        val syncs = RequestedSyncs()
        idleUntil(each = syncs::run) { RepositoryManager.instance(app).facilities.count == 1 && count() == "1" }
        assertEquals("1", count())
        val editor = createFromMyPage(activity, MyPageAction.OPEN_FACILITY_LOCATIONS, R.id.item_create_facility) as FacilityEditFragment
        editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Signpost Franz-Josefs-Höhe")
        views(editor.requireView().findViewById(R.id.edit_text_facility_location_number)).filterIsInstance<EditText>().single().setText("GL-018")
        pick(editor, R.id.button_facility_category, "Other facility", "Signpost") // a new facility's category: unticked
        val signpostButton = editor.requireView().findViewById<View>(R.id.button_facility_signpost)
        idleUntil { signpostButton.isShown }
        // scrolled to it, clear of the Discard/Save bar over the form's foot
        signpostButton.requestRectangleOnScreen(Rect(0, 0, signpostButton.width, 3 * signpostButton.height), true)
        idle()
        tap(signpostButton)
        val signpost = { editor.childFragmentManager.fragments.filterIsInstance<EditSignpostFragment>().firstOrNull() }
        idleUntil { signpost()?.view?.findViewById<View>(R.id.btn_pole)?.isShown == true }
        tap(signpost()!!.requireView().findViewById(R.id.btn_pole))
        val poles = { (signpost()!!.childFragmentManager.findFragmentByTag("POLE") as AlertDialogFragment?)?.dialog?.window?.decorView }
        idleUntil { "Steel pipe" in texts(poles()) }
        tap(views(poles()).filterIsInstance<TextView>().first { it.text == "Steel pipe" }.parent as View)
        idleUntil { poles() == null }
        activity.onBackPressed()
        idleUntil { signpost() == null }
        val facility = ViewModelProvider(editor)[FacilityViewModel::class.java].asLiveData()
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.alert_facility_success_text), ShadowToast.getTextOfLatestToast())

        val stored = onStandIn(RepositoryManager.instance(app).facilities, facility.value!!)
        assertEquals("Signpost Franz-Josefs-Höhe", stored.path("title").asText())
        assertEquals("GL-018", stored.path("locationNumber").asText())
        assertEquals("4501", stored.path("category").path("id").asText())
        assertEquals("Steel pipe", stored.path("signpostInfo").path("pole").path("poleType").path("title").asText())
    }

    /**
     * A task and an inspection written on the page of Lena's facility (the stand-in's, opened by its link) reach the
     * stand-in; the page, opened again, reads open tasks and the day of the inspection, and its Tasks lists both.
     */
    @Test
    fun taskWrittenOnAFacilitysPageReachesTheStandIn() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://facility/6601"))
        val task = write(startApp(link), R.id.ooi_menu_new_task, "The arm to the Hofmannshütte is loose")
        val stored = onStandIn(RepositoryManager.instance(app).tasks, task)
        assertEquals("The arm to the Hofmannshütte is loose", stored.path("texts").path("long").asText())
        assertEquals("6601", stored.path("for").path("id").asText())
        assertTrue(stored.path("isOpen").asBoolean())
        onStandIn(RepositoryManager.instance(app).tasks, write(startApp(link), R.id.ooi_menu_new_inspection, "All arms checked"))

        val activity = startApp(link)
        val page = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as ContentRequests
        val facts = { texts(views(page.view).filterIsInstance<OoiQuickFactsAndLabelsView>().firstOrNull()) }
        val fact = { name: String -> facts().let { it.getOrNull(it.indexOf(name) - 1) } } // the value above its name
        idleUntil { fact("Open tasks") == "Yes" }
        assertEquals("Yes", fact("Open tasks"))
        assertTrue(facts().toString(), fact("Last inspection") !in listOf(null, app.getString(R.string.text_dash)))
        views(page.view).filterIsInstance<SelectionButton>().single { it.text == app.getString(R.string.tasks) }.performClick()
        val tasks = { page.childFragmentManager.fragments.filterIsInstance<OoiRelatedModuleFragment>().singleOrNull()?.view }
        idleUntil { "All arms checked" in texts(tasks()) && "The arm to the Hofmannshütte is loose" in texts(tasks()) }
        assertEquals("2 results", tasks()!!.findViewById<TextView>(R.id.text_header).text.toString())
    }

    /**
     * The "+" of a facility's Tasks shows its sheet over the page: back and the sheet's close button return to the
     * Tasks page, and its "New task" opens the task editor for the facility, whose saved task the Tasks page lists; of an
     * inspection and two tasks saved so, only the inspection's row reads "Inspection".
     */
    @Test
    fun tasksPlusOpensTheEditorOfANewTask() {
        val activity = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://facility/6601")))
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        val row = { views(page()?.view).filterIsInstance<SelectionButton>().firstOrNull { it.text == app.getString(R.string.tasks) } }
        idleUntil { row()?.isShown == true }
        row()!!.performClick()
        val tasks = { page()?.childFragmentManager?.fragments?.filterIsInstance<OoiRelatedModuleFragment>()?.singleOrNull()?.view }
        val sheet = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container_overlay)?.view }
        val plus = { idleUntil { tasks()?.findViewById<View>(R.id.fab_add)?.isShown == true }; tap(tasks()!!.findViewById(R.id.fab_add)); idle() }
        plus()
        assertEquals(listOf("New task", "New inspection"), texts(sheet()))
        activity.onBackPressed()
        idle()
        plus()
        tap(views(sheet()).filterIsInstance<ImageButton>().single())
        idle()
        assertTrue(sheet() == null && tasks()!!.isShown)
        // an inspection, then two tasks: only the inspection's row reads "Inspection" (a task's row kept the label of the
        // inspection it had shown)
        val written = listOf("All signs checked", "The sign to the Hofmannshütte is faded", "The arm to the Rudolfshütte is loose")
        for ((item, text) in listOf("New inspection", "New task", "New task").zip(written)) {
            plus()
            tap(views(sheet()).filterIsInstance<TextView>().single { it.text == item })
            save(activity, text)
            idleUntil { text in texts(tasks()) }
            assertTrue(texts(tasks()).toString(), text in texts(tasks()))
        }
        val rows = views(tasks()).filterIsInstance<CommentListItemView>().associateBy { row -> written.firstOrNull { it in texts(row) } }
        assertEquals(listOf("Inspection", "", ""), written.map { rows[it]!!.findViewById<TextView>(R.id.text_task_created_by).text.toString() })
    }

    /** In a new facility's Details, an activity picked adds to the one picked before (the picker opened with none ticked). */
    @Test
    fun facilityDetailsKeepTheActivityPickedBefore() {
        val activity = startApp()
        val editor = createFromMyPage(activity, MyPageAction.OPEN_FACILITY_LOCATIONS, R.id.item_create_facility) as FacilityEditFragment
        editor.requireView().findViewById<View>(R.id.button_facility_details).performClick()
        idle()
        val details = { editor.childFragmentManager.fragments.filterIsInstance<FacilityDetailsFragment>().single() }
        val picker = { details().childFragmentManager.fragments.filterIsInstance<FavoriteActivitiesFragment>().firstOrNull()?.view }
        for (title in listOf("Hiking", "Mountain biking")) {
            details().requireView().findViewById<View>(R.id.button_activities).performClick()
            idleUntil { title in texts(picker()) }
            views(picker()).filterIsInstance<TextView>().first { it.text.toString() == title }.performClick()
            idle()
            activity.onBackPressed()
            idleUntil { picker() == null }
        }
        val facility = ViewModelProvider(editor)[FacilityViewModel::class.java].asLiveData()
        assertEquals(setOf("Hiking", "Mountain biking"), facility.value!!.activities.map { it.title }.toSet())
    }

    /** Writes [text] in the editor of the facility page's [item] (a new task or inspection) and saves it: the task. */
    private fun write(activity: MainActivity, item: Int, text: String): OoiDetailed {
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        val menu = { views(page()?.view).filterIsInstance<Toolbar>().firstOrNull { it.menu.findItem(item)?.isVisible == true } }
        idleUntil { "GL-017" in texts(page()?.view) && menu() != null }
        menu()!!.menu.performIdentifierAction(item, 0)
        return save(activity, text)
    }

    /** Writes [text] in the task editor that opens and saves it: the task. */
    private fun save(activity: MainActivity, text: String): OoiDetailed {
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        idleUntil { (page() as? TaskEditFragment)?.view?.findViewById<View>(R.id.edit_text_task)?.isShown == true }
        val editor = page() as TaskEditFragment
        views(editor.requireView().findViewById(R.id.edit_text_task)).filterIsInstance<EditText>().single().setText(text)
        val task = ViewModelProvider(editor)[TaskViewModel::class.java].asLiveData()
        ShadowToast.reset()
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.alert_save_text), ShadowToast.getTextOfLatestToast())
        return task.value!!
    }
}
