package com.zendelix.showcase.modules

import android.app.Application
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.OoiCommentsFragment
import com.zendelix.showcase.content.verbose.OoiImagesFragment
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.viewmodel.ImagesViewModel
import com.zendelix.showcase.goOnline
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The community feedback of an object, from its detail page as the app opens it for a signed-in user:
 * the stand-in's reviews (and one written on the page), questions with their answers, community photos, the premium
 * check of the create buttons and the 3D view, for members only.
 */
@RunWith(RobolectricTestRunner::class)
class OoiRelatedListsTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        startStandIns()
    }

    private fun open(id: String, type: OoiType, user: String = "anna@example.org", password: String = "glockner"): ContentRequests {
        signIn(user, password)
        activity = startApp()
        val page = ContentRequests.forId(id, type)
        activity.showPage(page, null)
        idleUntil { page.detailed != null }
        return page
    }

    private fun shownPage(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    private inline fun <reified T : Fragment> ContentRequests.subPage(): T? =
        childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    @Test
    fun reviewsListTheStandInsRatingsAndTakeTheUsersReview() {
        val page = open("2001", OoiType.TOUR)
        page.onAction(VerboseAction.OPEN_REVIEWS)
        idleUntil { texts(page.subPage<OoiRelatedModuleFragment>()?.view).any { it.startsWith("Short and busy at noon") } }
        val reviews = page.subPage<OoiRelatedModuleFragment>()!!
        assertTrue(texts(reviews.view).any { it.startsWith("Wonderful walk down to the glacier") })

        val add = reviews.requireView().findViewById<View>(R.id.fab_add)
        idleUntil { add.visibility == View.VISIBLE }
        add.performClick()
        idleUntil { (shownPage() as? EditCommentFragment)?.view != null }
        val editor = shownPage() as EditCommentFragment
        editor.requireView().findViewById<RatingView>(R.id.rating_view).setRating(4.0, true)
        editor.requireView().findViewById<EditText>(R.id.edit_text_comment).setText("Good path, cold wind at the glacier")
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        idleUntil { RepositoryManager.instance(app).comments.getAssessmentFor("2001")?.second == 4.0 }

        RepositoryManager.instance(app).comments.sync(SyncTrigger.USER, false)
        val query = RelatedQuery.builder().id("2001").type(RelatedQuery.Type.REVIEWS).count(10).build()
        val stored = OAX(app).contents().related().findOois(query, null).sync()!!
        assertEquals("Good path, cold wind at the glacier", stored.last().texts?.long)
    }

    @Test
    fun questionsListTheirAnswers() {
        val page = open("2001", OoiType.TOUR)
        page.onAction(VerboseAction.OPEN_QUESTIONS)
        idleUntil { texts(page.subPage<OoiRelatedModuleFragment>()?.view).contains("Is the trail free of snow in early June?") }
        val questions = page.subPage<OoiRelatedModuleFragment>()!!
        assertFalse(texts(questions.view).any { it.startsWith("Short and busy") })

        val list = questions.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        list.getChildAt(0).findViewById<Button>(R.id.button_answer).performClick()
        idleUntil { texts((shownPage() as? OoiCommentsFragment)?.view).any { it.startsWith("Mostly: expect a few snow fields") } }
        assertTrue(texts((shownPage() as OoiCommentsFragment).view).any { it.startsWith("Mostly: expect a few snow fields") })
    }

    @Test
    fun communityPhotosOfTheObjectsCommentsAreShown() {
        val page = open("2001", OoiType.TOUR)
        // no page of the app embeds the photo preview yet: it goes into the detail page as its modules would
        val photos = OoiImagesFragment.newInstance("2001", page.detailed!!.title, OoiType.TOUR, true)
        page.childFragmentManager.beginTransaction().add(R.id.ooi_detail_modules, photos).commitNow()
        val images = ViewModelProvider(photos)[ImagesViewModel::class.java].loadImages("2001")
        idleUntil { images.value != null }
        assertEquals(listOf("8131", "8132"), images.value!!.map { it.id })
        assertEquals(View.VISIBLE, photos.requireView().findViewById<View>(R.id.view_pager_primary_image_view).visibility)
    }

    @Test
    fun aPremiumObjectOffersNoReviewOrQuestionToAUserWithoutAccess() {
        val page = open("2004", OoiType.TOUR)
        val detailed = page.detailed!!
        for (action in listOf(VerboseAction.OPEN_REVIEWS, VerboseAction.OPEN_QUESTIONS, VerboseAction.NEW_REVIEW, VerboseAction.NEW_QUESTION)) {
            assertFalse(action.name, action.isAvailableFor(page.requireContext(), detailed))
        }
        page.openPage(OoiRelatedModuleFragment.newInstance(OoiRelatedModuleFragment.ModuleType.REVIEWS, detailed))
        idleUntil { page.subPage<OoiRelatedModuleFragment>()?.view != null }
        val reviews = page.subPage<OoiRelatedModuleFragment>()!!.requireView()
        assertEquals(View.GONE, reviews.findViewById<View>(R.id.fab_add).visibility)
        assertEquals(View.GONE, reviews.findViewById<View>(R.id.rating_layout).visibility)
    }

    @Test
    fun theThreeDViewIsNotOfferedToAUserWithoutMembership() {
        val page = open("2001", OoiType.TOUR)
        // the project's settings (no pro upgrades sold) as the app fetched them at its start
        idleUntil { app.getSharedPreferences("purchase_settings", 0).contains("pro_account_upgrades_activated") }
        assertFalse(VerboseAction.FLIGHT_3D.isAvailableFor(page.requireContext(), page.detailed!!))
    }

    @Test
    fun theThreeDViewShowsTheToursFlightToAMember() {
        goOnline()
        val page = open("2001", OoiType.TOUR, "sepp@example.org", "kaprun")
        page.onAction(VerboseAction.FLIGHT_3D)
        val flight = { (shownPage() as? Ooi3DFragment)?.view?.findViewById<WebView>(R.id.web_view)?.let { shadowOf(it).lastLoadedUrl } }
        idleUntil { flight() != null }
        val url = Uri.parse(flight())
        assertEquals("app-fly-ooi.html", url.lastPathSegment)
        assertEquals("2001", url.getQueryParameter("i"))
    }
}
