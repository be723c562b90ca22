package com.zendelix.showcase.community

import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.useredit.UserGroupEditFragment
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.ChangePasswordModule
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.NotificationSettingsFragment
import com.zendelix.showcase.modules.PrivacySettingsFragment
import com.zendelix.showcase.settings.ConsentPreferenceFragment
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.showcase.settings.SettingsModuleFragment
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
import java.net.URL

/**
 * The account jobs left after login and My page: the user state in the drawer header, logout, the user group, the
 * consent settings and the knowledge pages, in the running app against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsJobsTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        startStandIns(online = true)
        activity = startApp()
    }

    private val requestedSyncs = RequestedSyncs()

    /** Runs the main looper (its clock going on with the waiting, so frames are drawn) and the requested syncs until
     *  [done] holds. */
    private fun waitFor(done: () -> Boolean) = idleUntil(tick = 20, each = requestedSyncs::run, done = done)

    private fun header(): View = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    /** Fills the login sheet's e-mail form shown above [page] and sends it. */
    private fun logInThroughTheSheet(page: Fragment, email: String, password: String) {
        val sheet = page.childFragmentManager.fragments.filterIsInstance<LoginBottomSheetDialog>().first()
        val form = sheet.childFragmentManager.findFragmentByTag("login_email_fragment")!!.requireView()
        form.findViewById<EditText>(R.id.edit_text_email).setText(email)
        form.findViewById<EditText>(R.id.edit_text_password).setText(password)
        form.findViewById<View>(R.id.button_login).performClick()
    }

    private fun loginButton(): View = header().findViewById(R.id.btn_login)

    private fun myPage(): MyPageFragment {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idle()
        return activity.currentPage as MyPageFragment
    }

    /** The signed-in user's profile as the app stores it (an empty profile when nobody is signed in). */
    private fun user(): User? = RepositoryManager.instance(RuntimeEnvironment.getApplication()).userProfile
        .load(UserProfileRepository.userProfileDefaultLocalId()).sync()

    /** Signs in on My page (its sign-in button, then the login sheet); returns My page once the app shows the user. */
    private fun logInOnMyPage(email: String, password: String): MyPageFragment {
        val page = myPage()
        page.requireView().findViewById<View>(R.id.button_sign_in).performClick()
        idle()
        logInThroughTheSheet(page, email, password)
        assertTrue(waitFor { page.requireView().findViewById<View>(R.id.layout_logged_in).isShown && loginButton().visibility == View.GONE })
        return page
    }

    @Test
    fun theDrawerHeadersLoginButtonGivesWayToTheSignedInUser() {
        assertEquals(View.VISIBLE, loginButton().visibility)
        loginButton().performClick()
        idle()
        logInThroughTheSheet(activity.currentPage!!, "anna@example.org", "glockner")

        assertTrue(waitFor { loginButton().visibility == View.GONE })
    }

    @Test
    fun loggingOutOnMyPageReturnsTheAppToTheSignedOutState() {
        val page = logInOnMyPage("max@example.org", "venediger")

        page.requireView().findViewById<View>(R.id.my_page_logout).performClick()
        idle()
        val dialog = page.childFragmentManager.findFragmentByTag("logout_dialog") as AlertDialogFragment
        (dialog.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

        assertTrue(waitFor { page.requireView().findViewById<View>(R.id.layout_logged_out).isShown })
        assertTrue(waitFor { user()?.firstName == null && loginButton().visibility == View.VISIBLE })
        assertTrue(OAX(activity).communityX().user().canAutoLogin().sync() != true)
    }

    @Test
    fun pickingAnotherUserGroupMakesItTheActiveOne() {
        val page = logInOnMyPage("lena@example.org", "krimml")
        // what My page's user-group view asks for (the view shows in dms builds only)
        page.onAction(MyPageAction.OPEN_USER_GROUPS)
        idle()
        val groups = activity.currentPage as UserGroupEditFragment
        val list = groups.requireView().findViewById<RecyclerView>(com.zendelix.skyline.R.id.recycler_view)
        assertTrue(waitFor { "National park rangers" in texts(list) })
        // the search narrows the list to the groups whose title has the query
        views(groups.requireView().findViewById(R.id.search_view)).filterIsInstance<EditText>().single().setText("alpine")
        idle()
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { "Alpine club Matrei" in texts(it) } }
        assertTrue(waitFor { row() != null })
        row()!!.performClick()

        assertEquals("org-alpine-club", RepositoryManager.instance(activity).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION))
        assertTrue(waitFor { activity.currentPage is MyPageFragment })
    }

    /** The settings, opened by a user signed in on My page: their preference of [key] once it shows. */
    private fun settingsPreference(email: String, password: String, key: Int): Preference {
        logInOnMyPage(email, password)
        val settings = SettingsModuleFragment.newInstance(null, "Settings")
        activity.showPage(settings, null)
        idle()
        val fragment = settings.childFragmentManager.fragments.filterIsInstance<SettingsFragment>().first()
        return fragment.findPreference<Preference>(activity.getString(key))!!.also { assertTrue(waitFor { it.isVisible }) }
    }

    /** The switch of the consent row titled [title] on the consent page that [page] shows. */
    private fun consentSwitch(page: Fragment, title: String): CompoundButton? =
        (page.childFragmentManager.findFragmentById(R.id.fragment_container) as ConsentPreferenceFragment).listView
            .let { list -> views(list).firstOrNull { title in texts(it) } }?.let { row -> views(row).filterIsInstance<CompoundButton>().firstOrNull() }

    /** The value of the consent setting [key] in these consents. */
    private fun List<ConsentAttribute>?.setting(key: String) = this?.flatMap { it.sections.orEmpty() }?.flatMap { it.options.orEmpty() }
        ?.flatMap { it.settings.orEmpty() }?.single { it.key == key }?.value

    @Test
    fun aPrivacyConsentSwitchedOffInTheSettingsIsSavedToTheUser() {
        val privacy = settingsPreference("anna@example.org", "glockner", R.string.preference_key_app_privacy_screen)
        // the project sells no Pro: no membership page
        assertFalse(privacy.preferenceManager.findPreference<Preference>(activity.getString(R.string.preference_key_account_membership_screen))!!.isVisible)
        privacy.performClick()
        idle()

        val consents = activity.currentPage as PrivacySettingsFragment
        val profilePublic = { consentSwitch(consents, "Others may see my profile") }
        assertTrue(waitFor { profilePublic()?.isChecked == true })
        // the row is not selectable: the user moves the switch itself
        profilePublic()!!.toggle()

        val saved = { user()?.consentAttributes.setting("profile_public") }
        assertTrue(waitFor { saved() == false })
    }

    @Test
    fun myPlansOpenTheirKnowledgePageFirstAndItsButtonTheList() {
        val page = logInOnMyPage("anna@example.org", "glockner")
        val plans = { views(page.view).first { it.isClickable && activity.getString(R.string.myPlans) in texts(it) } }
        plans().performClick()
        idle()
        val knowledge = page.childFragmentManager.findFragmentByTag("plans") as KnowledgePageSliderDialog
        val button = { views(knowledge.view).firstOrNull { it.id == R.id.knowledge_page_custom_action_button && it.isShown } }
        assertTrue(waitFor { "Your plans" in texts(knowledge.view) && button() != null })
        button()!!.performClick()
        idle()
        assertEquals(activity.getString(R.string.community_myPlans), activity.currentPage!!.requireArguments().getString("module_title"))

        // the page comes once: the second time the button opens the list at once
        activity.onBackPressed()
        idle()
        plans().performClick()
        idle()
        assertEquals(activity.getString(R.string.community_myPlans), activity.currentPage!!.requireArguments().getString("module_title"))
        assertNull(page.childFragmentManager.findFragmentByTag("plans"))
    }

    @Test
    fun anEMailNotificationSwitchedOnAndOffAgainReachesTheServerEachTimeTheSettingsAreLeft() {
        val notifications = settingsPreference("anna@example.org", "glockner", R.string.preference_key_account_notifications)
        val onServer = { OAX(activity).communityX().synchronization().loadProfile().sync()?.data?.consentAttributes.setting("newsletter_email") }
        // the second time the profile goes up as the server gave it back after the first
        for (on in listOf(true, false)) {
            Thread.sleep(1_000) // the sync's change times are whole seconds: a change in the second of the last sync is none
            notifications.performClick()
            idle()
            val consents = activity.currentPage as NotificationSettingsFragment
            val byEMail = { consentSwitch(consents, "By e-mail") }
            assertTrue(waitFor { byEMail()?.isChecked == !on })
            byEMail()!!.toggle()
            activity.onBackPressed()

            assertTrue(waitFor { onServer() == on })
        }
    }

    @Test
    fun changePasswordInTheSettingsOpensThePortalsPageForTheSignedInUser() {
        val changePassword = settingsPreference("max@example.org", "venediger", R.string.preference_key_account_change_password)
        changePassword.performClick()

        assertTrue(waitFor { activity.currentPage is ChangePasswordModule })
        val web = shadowOf(activity.currentPage!!.requireView().findViewById<WebView>(R.id.web_view))
        // the stand-in's new-password form for the session's user
        assertTrue(URL(web.lastLoadedUrl).readText().contains("action=\"community.forgottenPasswordAction.ctrl\""))
    }
}
