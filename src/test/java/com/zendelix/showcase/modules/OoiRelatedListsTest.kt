/*
 * Robolectric tests that sign in, start the app, open an object's detail page and drive it through
 * its views, checking reviews, questions with answers, community photos, premium gating and the 3D
 * view. Each test calls open first, which sets the shared activity field and waits until the page
 * has loaded its detailed object. Later steps poll with idleUntil, which waits on a lambda,
 * instead of assuming that fragment changes have already settled. shownPage reads the main
 * container, while subPage searches only the page's child fragments.
 */
package com.zendelix.showcase.modules

import android.app.Application
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.gallery.ImageGalleryFragment
import com.zendelix.showcase.content.verbose.OoiCommentsFragment
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.goOnline
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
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

/**
 * The community feedback of an object, from its detail page as the app opens it for a signed-in user:
 * the stand-in's reviews (and one written on the page), its questions (and one asked in the page's preview) with their
 * answers, the page's community photos, the premium check of the create buttons and the 3D view, for members only.
 */
@RunWith(RobolectricTestRunner::class)
class OoiRelatedListsTest {

    /**
     * A getter, so the application is read from Robolectric on each access; the RepositoryManager,
     * OAX and shared-preference calls all use it.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by open, so calling shownPage before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Runs before every test, so each one starts after startStandIns.
        startStandIns()
    }

    /**
     * Signs in before startApp, so the app starts with that account. It returns only after
     * detailed is non-null, which lets callers use detailed!!.
     */
    private fun open(id: String, type: OoiType, user: String = "anna@example.org", password: String = "glockner"): ContentRequests {
        signIn(user, password)
        activity = startApp()
        val page = ContentRequests.forId(id, type)
        activity.showPage(page, null)
        idleUntil { page.detailed != null }
        return page
    }

    /**
     * Null when the container is empty. The waits use as? casts so they keep polling, rather than
     * throwing, while another fragment is still shown.
     */
    private fun shownPage(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * reified keeps T at runtime for filterIsInstance; returns null until a fragment of that type
     * is attached under the page.
     */
    private inline fun <reified T : Fragment> ContentRequests.subPage(): T? =
        childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    @Test
    fun reviewsListTheStandInsRatingsAndTakeTheUsersReview() {
        val page = open("2001", OoiType.TOUR)
        page.onAction(VerboseAction.OPEN_REVIEWS)
        // Waits for one review's text before reading the list, then matches by prefix so only the
        // start of each text matters.
        idleUntil { texts(page.subPage<OoiRelatedModuleFragment>()?.view).any { it.startsWith("Short and busy at noon") } }
        val reviews = page.subPage<OoiRelatedModuleFragment>()!!
        assertTrue(texts(reviews.view).any { it.startsWith("Wonderful walk down to the glacier") })

        val add = reviews.requireView().findViewById<View>(R.id.fab_add)
        idleUntil { add.visibility == View.VISIBLE }
        add.performClick()
        idleUntil { (shownPage() as? EditCommentFragment)?.view != null }
        val editor = shownPage() as EditCommentFragment
        // 4.0 must match the check below, which waits until the stored assessment for "2001" has
        // 4.0 as its second value.
        editor.requireView().findViewById<RatingView>(R.id.rating_view).setRating(4.0, true)
        editor.requireView().findViewById<EditText>(R.id.edit_text_comment).setText("Good path, cold wind at the glacier")
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        idleUntil { RepositoryManager.instance(app).comments.getAssessmentFor("2001")?.second == 4.0 }

        // The assertion reads stored.last(), so the new review must be the last of at most 10
        // results after this sync.
        RepositoryManager.instance(app).comments.sync(SyncTrigger.USER, false)
        val query = RelatedQuery.builder().id("2001").type(RelatedQuery.Type.REVIEWS).count(10).build()
        val stored = OAX(app).contents().related().findOois(query, null).sync()!!
        assertEquals("Good path, cold wind at the glacier", stored.last().texts?.long)
    }

    @Test
    fun aQuestionAskedOnThePageIsListedWithTheOthersAndTheirAnswers() {
        val page = open("2001", OoiType.TOUR)
        // Searches the page's whole view tree; isShown skips hidden views with the same id, and
        // the result stays null until a visible one appears.
        val button = { id: Int -> views(page.view).firstOrNull { it.id == id && it.isShown } }
        idleUntil { button(R.id.button_create_question) != null }
        button(R.id.button_create_question)!!.performClick()
        idleUntil { (shownPage() as? EditCommentFragment)?.view != null }
        val editor = shownPage() as EditCommentFragment
        editor.requireView().findViewById<EditText>(R.id.edit_text_comment).setText("Where do we park?")
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        // back on the page, its preview shows the newest question
        val preview = { texts(page.view?.findViewById(R.id.ooi_detail_questions)) }
        // assertTrue on idleUntil's result: the page must come back and its question preview must
        // show the new text.
        assertTrue(idleUntil { shownPage() === page && "Where do we park?" in preview() })

        // once the question is synced (the system's sync adapter on a device), the page offers all questions
        assertNull(RepositoryManager.instance(app).comments.sync(SyncTrigger.USER, false))
        assertTrue(idleUntil { button(R.id.button_show_further_questions) != null })
        button(R.id.button_show_further_questions)!!.performClick()
        // Keeps only the two known questions, in the order their views appear, so the next
        // assertion checks that the new question is listed first.
        val listed = { texts(shownPage()?.view).filter { it == "Where do we park?" || it == "Is the trail free of snow in early June?" } }
        assertTrue(idleUntil { shownPage() is OoiRelatedModuleFragment && listed().size == 2 })
        assertEquals(listOf("Where do we park?", "Is the trail free of snow in early June?"), listed())
        // The list opened from the questions must not include review texts.
        assertFalse(texts(shownPage()!!.view).any { it.startsWith("Short and busy") })

        // first throws NoSuchElementException if no answer button is labelled "1 answer".
        views(shownPage()!!.view).first { it.id == R.id.button_answer && (it as Button).text == "1 answer" }.performClick()
        assertTrue(idleUntil { texts((shownPage() as? OoiCommentsFragment)?.view).any { it.startsWith("Mostly: expect a few snow fields") } })
    }

    @Test
    fun theCommunityPhotosOfTheObjectsCommentsOpenFromThePage() {
        val page = open("2001", OoiType.TOUR)
        // Limited to the images block and to shown slider images, so hidden pages of the slider
        // are not clicked.
        val photo = { views(page.view?.findViewById(R.id.ooi_detail_images)).firstOrNull { it.id == R.id.ooi_image_slider_page_image && it.isShown } }
        assertTrue(idleUntil { photo() != null })
        photo()!!.performClick()
        // the two photos of Lena's review open in the gallery
        assertTrue(idleUntil { (shownPage() as? ImageGalleryFragment)?.view != null })
        // Checks the gallery's "images" argument by ids, in order.
        assertEquals(listOf("8131", "8132"), BundleUtils.getImages(shownPage()!!.arguments, "images")?.map { it.id })
    }

    @Test
    fun aPremiumObjectOffersNoReviewOrQuestionToAUserWithoutAccess() {
        val page = open("2004", OoiType.TOUR)
        val detailed = page.detailed!!
        // Passing action.name as the message shows which of the four actions was wrongly
        // available.
        for (action in listOf(VerboseAction.OPEN_REVIEWS, VerboseAction.OPEN_QUESTIONS, VerboseAction.NEW_REVIEW, VerboseAction.NEW_QUESTION)) {
            assertFalse(action.name, action.isAvailableFor(page.requireContext(), detailed))
        }
        // Opens the reviews module directly, without the gated actions, to check that the module
        // itself hides adding and rating.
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
        // Goes online before signing in with the second account, whose page then offers the 3D
        // flight.
        goOnline()
        val page = open("2001", OoiType.TOUR, "sepp@example.org", "kaprun")
        page.onAction(VerboseAction.FLIGHT_3D)
        // Null until the 3D fragment has a view and its WebView has loaded a URL.
        val flight = { (shownPage() as? Ooi3DFragment)?.view?.findViewById<WebView>(R.id.web_view)?.let { shadowOf(it).lastLoadedUrl } }
        idleUntil { flight() != null }
        val url = Uri.parse(flight())
        // Only the last path segment and the "i" parameter are checked, so the host and any other
        // parameters may vary.
        assertEquals("app-fly-ooi.html", url.lastPathSegment)
        assertEquals("2001", url.getQueryParameter("i"))
    }
}
