package com.zendelix.showcase.content.challenge

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.navigation.NavigationView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.community.login.EmailLoginPage
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.content.challenge.views.ChallengeParticipantView
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.ChallengesLandingFragment
import com.zendelix.showcase.modules.ChallengesModuleFragment
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.tap
import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import com.zendelix.showcase.viewmodel.ChallengeSignupViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * On the challenges page a signed-in user signs up for a featured challenge, accepting its terms; My challenges then
 * lists it and opens its page, whose leaderboard shows the stand-in's ranking with the user in it, opens the whole
 * leaderboard and opens a tapped participant's profile, whose Contributions list his comments; a participant leaves on the page; a participant tapped on the
 * whole leaderboard opens their profile. The featured challenge shows its title, and one that My challenges recommends
 * opens its page; the arrow of its recommendations opens a login page.
 */
@RunWith(RobolectricTestRunner::class)
class ChallengeSignupAndLeaderboardTest {

    private fun fragments(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { fragments(it) }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startStandIns()
        signIn("anna@example.org", "glockner")
    }

    @Test
    fun aChallengeIsAcceptedAndItsPageRanksTheUser() {
        signIn("sepp@example.org", "kaprun")
        val activity = startApp(IntentFactory.createModuleIntent(app, "challenges"))
        val landing = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as ChallengesLandingFragment
        val signup = { views(landing.view).firstOrNull { it.id == R.id.signup_button && it.isShown } }
        assertTrue(idleUntil { signup() != null })
        signup()!!.performClick()

        val terms = { fragments(landing).firstOrNull { it.tag == "terms_conditions_dialog" } as AlertDialogFragment? }
        assertTrue(idleUntil { terms() != null })
        (terms()!!.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.challenges_signup_success) })

        // the sync that the sign-up requests (run by the system's sync adapter on a device)
        assertNull(RepositoryManager.instance(app).challenges.sync(SyncTrigger.USER, false))

        // My challenges (the page's menu) lists the challenge signed up for, and opens its page
        landing.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.my_challenges, 0)
        val mine = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ChallengesModuleFragment }
        val listed = { views(mine()?.childFragmentManager?.findFragmentByTag("my_challenges_fragment")?.view)
            .firstOrNull { it is OoiSnippetView && views(it).any { t -> t is TextView && t.text.toString() == "Three Huts Challenge" } } }
        assertTrue(idleUntil { listed() != null })
        listed()!!.performClick()

        // its leaderboard ranks the user after the sample participants (most tracks first, then the earlier signup)
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ContentRequests }
        val names = { view: android.view.View? -> views(view).filterIsInstance<TextView>().map { it.text.toString() }
            .filter { it in setOf("Max Huber", "Lena Moser", "Sepp Gruber") } }
        assertTrue(idleUntil { names(page()?.view?.findViewById(R.id.ooi_detail_leaderboard)).size == 3 })
        assertEquals(listOf("Max Huber", "Lena Moser", "Sepp Gruber"), names(page()!!.requireView().findViewById(R.id.ooi_detail_leaderboard)))
        // "Show all" opens the whole leaderboard
        views(page()!!.view).first { it is TextView && it.text.toString() == app.getString(R.string.showAll) }.performClick()
        val whole = { page()!!.childFragmentManager.fragments.filterIsInstance<ChallengeLeaderboardModule>().firstOrNull()?.view }
        assertTrue(idleUntil { names(whole()).size == 3 })

        // back on the page, a participant tapped in its leaderboard opens their profile, as in the whole one
        activity.onBackPressed()
        val max = { views(page()?.view?.findViewById(R.id.ooi_detail_leaderboard)).filterIsInstance<ChallengeParticipantView>()
            .firstOrNull { it.isShown && "Max Huber" in texts(it) } }
        assertTrue(idleUntil { whole() == null && max() != null })
        max()!!.performClick()
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        // his profile loads (it showed only "Try again"): his about-me, and no edit button, which is the own profile's
        assertTrue(idleUntil { shown() is UserProfileModule && "Ski tours around the Großvenediger in winter, hut to hut in summer." in texts(shown()!!.view) })
        assertFalse(shown()!!.requireView().findViewById<android.view.View>(R.id.fab_edit).isShown)
        // his Contributions list the comments he wrote (it showed "No comments yet")
        val contributions = views(shown()!!.view).filterIsInstance<SelectionButton>().first { app.getString(R.string.contributions) in texts(it) }
        contributions.requestRectangleOnScreen(Rect(0, 0, contributions.width, contributions.height), true) // scrolled to
        idle()
        tap(contributions)
        assertTrue(idleUntil { texts(shown()!!.view).containsAll(listOf("Is the trail free of snow in early June?",
            "Short and busy at noon, but the view of the Pasterze is worth it.")) })
        // each comment's row is titled Comment (it read "Point of interest")
        val titles = texts(shown()!!.view).filter { it == app.getString(R.string.comment) || it == app.getString(R.string.ooi_type_poi) }
        assertEquals(listOf(app.getString(R.string.comment)), titles.distinct())
    }

    @Test
    fun aParticipantLeavesTheChallengeOnItsPage() {
        signIn("lena@example.org", "krimml")
        // the user's challenges as the app's sync has them
        assertNull(RepositoryManager.instance(app).challenges.sync(SyncTrigger.USER, false))
        val activity = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://challenge/8001")))
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ContentRequests }
        val leave = { views(page()?.view).firstOrNull { it is TextView && it.text.toString() == app.getString(R.string.challenges_leavechallenge) } }
        assertTrue(idleUntil { leave() != null })
        // a secondary button, a link: the app's colour on the page, with no fill (it was black on green)
        val button = leave() as MaterialButton
        assertEquals(Color.TRANSPARENT, button.backgroundTintList!!.getColorForState(button.drawableState, 0))
        assertEquals(MaterialColors.getColor(button, androidx.appcompat.R.attr.colorAccent), button.currentTextColor)
        leave()!!.performClick()
        val confirm = { page()!!.childFragmentManager.findFragmentByTag("REQUEST_CHALLENGE_LEAVE") as AlertDialogFragment? }
        assertTrue(idleUntil { confirm() != null })
        (confirm()!!.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

        // the app leaves the challenge, the sync it requests tells the stand-in, and the page drops the user
        assertTrue(idleUntil { !RepositoryManager.instance(app).challenges.hasId("8001", false) })
        assertNull(RepositoryManager.instance(app).challenges.sync(SyncTrigger.USER, false))
        val ranked = { texts(page()?.view?.findViewById(R.id.ooi_detail_leaderboard)) }
        assertTrue(idleUntil { leave() == null && "Max Huber" in ranked() && "Lena Moser" !in ranked() })
    }

    /** Lena, who takes part already, signs up again: the sign-up fails, and no success shows (it did). */
    @Test
    fun aSignupThatFailsShowsNoSuccess() {
        signIn("lena@example.org", "krimml")
        assertNull(RepositoryManager.instance(app).challenges.sync(SyncTrigger.USER, false))
        val model = ChallengeSignupViewModel(app)
        model.loadChallenge("8001")
        assertTrue(idleUntil { model.challengeState.value!!.isAcceptTermsRequired })
        model.acceptTerms(true)
        assertTrue(idleUntil { model.challengeState.value!!.state == ChallengeSignupViewModel.ChallengeState.Status.IDLE })
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFeaturedChallengeShowsAndARecommendedOneOpens() {
        // Anna (signed in by setUp) takes part in no challenge: the card offers her the sign-up
        val activity = startApp(IntentFactory.createModuleIntent(app, "challenges"))
        val landing = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as ChallengesLandingFragment
        val featured = { landing.childFragmentManager.findFragmentByTag("featured_challenges_fragment")?.view }
        assertTrue(idleUntil { views(featured()).any { it is TextView && it.isShown && it.text.toString() == "Three Huts Challenge" } })
        // its card spans the list, with its period and sign-up button whole (117 dp wide and cut off before)
        val card = views(featured()).first { it is com.zendelix.showcase.content.snippet.views.OoiSnippetView }
        val list = card.parent as android.view.View
        assertEquals(list.width - list.paddingStart - list.paddingEnd, card.width)
        val period = views(card).single { it.id == R.id.period_value } as TextView
        assertTrue(period.height >= period.lineHeight && views(card).single { it.id == R.id.signup_button }.height > 0)

        landing.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.my_challenges, 0)
        val mine = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ChallengesModuleFragment }
        val recommended = { views(mine()?.childFragmentManager?.findFragmentByTag("recommended_challenges_fragment")?.view)
            .firstOrNull { it is OoiSnippetView } }
        assertTrue(idleUntil { recommended() != null })
        // it ends on 30 September 2030: the months left count the years too (it showed the month of the year only)
        val monthsLeft = java.time.temporal.ChronoUnit.MONTHS.between(java.time.LocalDate.now(java.time.ZoneOffset.UTC), java.time.LocalDate.of(2030, 9, 30))
        val shownMonths = texts(recommended()).firstNotNullOf { Regex("Ends in (\\d+) months").find(it) }.groupValues[1].toLong()
        assertTrue("$shownMonths months, $monthsLeft expected", shownMonths in monthsLeft - 1..monthsLeft + 1)
        recommended()!!.performClick()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ContentRequests }
        assertTrue(idleUntil { page()?.detailed?.id == "8001" })
        // back on My challenges, each gallery is there once (the reload added them again on top)
        activity.onBackPressed()
        assertTrue(idleUntil { recommended() != null })
        idle()
        val galleries = listOf("my_challenges_fragment", "recommended_challenges_fragment", "completed_challenges_fragment")
        assertEquals(listOf(1, 1, 1), galleries.map { tag -> mine()!!.childFragmentManager.fragments.count { it.tag == tag } })
    }

    @Test
    fun recommendedsArrowOpensALoginPageThatSignsIn() {
        // the drawer's Challenges, its My challenges, and the Recommended section's arrow: a login page of the navigator
        val activity = startApp()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.challenges, 0)
        assertTrue(idleUntil { activity.currentPage is ChallengesLandingFragment })
        activity.currentPage!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.my_challenges, 0)
        val mine = { activity.currentPage as? ChallengesModuleFragment }
        val arrow = { mine()?.childFragmentManager?.findFragmentByTag("recommended_challenges_fragment")?.view?.findViewById<View>(R.id.header_button) }
        val login = { assertTrue(idleUntil { arrow()?.isShown == true }); tap(arrow()!!); idle(); activity.currentPage as EmailLoginPage }
        // back returns to My challenges (it threw ClassCastException)
        login()
        activity.onBackPressed()
        assertTrue(idleUntil { mine() != null })
        // its form logs in as the login sheet's: a wrong password shows the sheet's error, the right one signs Lena in
        val sheet = login().childFragmentManager.fragments.single() as LoginBottomSheetDialog
        tap(sheet.requireView().findViewById(R.id.button_login_with_email))
        idle()
        val form = sheet.childFragmentManager.findFragmentByTag("login_email_fragment")!!.requireView()
        form.findViewById<EditText>(R.id.edit_text_email).setText("lena@example.org")
        val error = { sheet.takeIf { it.isAdded }?.childFragmentManager?.fragments?.filterIsInstance<AlertDialogFragment>()?.firstOrNull() }
        for (password in listOf("wrong", "krimml")) {
            form.findViewById<EditText>(R.id.edit_text_password).setText(password)
            tap(form.findViewById(R.id.button_login))
            // (the page closes with the sheet after the login)
            assertTrue(idleUntil { error() != null || mine() != null })
            assertEquals(password == "wrong", error() != null)
            error()?.dismiss()
            idle()
        }
        assertEquals("lena@example.org", OAX(app).communityX().user().getUserName())
    }

    @Test
    fun aParticipantTappedOnTheLeaderboardOpensTheirProfile() {
        val activity = startApp()
        activity.showPage(ChallengeLeaderboardModule.newInstance("8001"), null)
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        val max = { views(page()?.view).filterIsInstance<ChallengeParticipantView>().firstOrNull { p ->
            views(p).any { it is TextView && it.text.toString() == "Max Huber" } } }
        assertTrue(idleUntil { max() != null })
        max()!!.performClick()
        assertTrue(idleUntil { page() is UserProfileModule && views(page()!!.view).any { it is TextView && it.text.toString() == "Max Huber" } })
    }

    /** Rows bound from the bottom up, as scrolling back up binds them: the leaderboard link shows on the row after the gap only (it followed the row bound before). */
    @Test
    fun theLeaderboardLinkShowsAfterAGapWhateverOrderTheRowsAreBoundIn() {
        val activity = startApp()
        val module = ChallengeLeaderboardModule.newInstance("8001")
        activity.showPage(module, null)
        val leaderboard = { module.childFragmentManager.fragments.filterIsInstance<ChallengeLeaderboardFragment>().firstOrNull() }
        assertTrue(idleUntil { views(leaderboard()?.view).any { it is ChallengeParticipantView } })
        val adapter = leaderboard()!!.adapter
        adapter.items = listOf(1, 2, 5, 6).map { ChallengeParticipant.builder().id("p$it").leaderboardPosition(it).progress(ChallengeProgress.builder().build()).build() }
        val linkShown = { row: Int -> adapter.onCreateViewHolder(leaderboard()!!.recyclerView, 0).also { adapter.onBindViewHolder(it, row) }
            .itemView.findViewById<View>(R.id.three_dots_divider).visibility == View.VISIBLE }
        assertEquals(listOf(false, true, false, false), listOf(3, 2, 1, 0).map(linkShown))
    }

    /** A participant's tracks page, left for another page and back, holds each of its two track lists once (added again). */
    @Test
    fun theTracksPageBackFromAnotherPageShowsEachTrackListOnce() {
        signIn("lena@example.org", "krimml")
        assertNull(RepositoryManager.instance(app).challenges.sync(SyncTrigger.USER, false))
        val activity = startApp()
        val tracks = ChallengeTracksModule.newInstance("8001")
        activity.showPage(tracks, null)
        val lists = { tracks.childFragmentManager.fragments.mapNotNull { it.tag }.filter { it.endsWith("tracks_fragment") } }
        assertTrue(idleUntil { lists().size == 2 })
        activity.showPage(ContentRequests.forId("3002", com.zendelix.sdk.objects.ooi.snippet.OoiType.POI), null)
        idle()
        activity.onBackPressed()
        assertTrue(idleUntil { tracks.view?.isShown == true })
        idle()
        assertEquals(listOf("disqualified_tracks_fragment", "qualified_tracks_fragment"), lists().sorted())
    }
}
