package com.zendelix.showcase.community

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.formatting.FormatterFactory2
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.EditUserProfileFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.showcase.settings.SettingsModuleFragment
import com.zendelix.standin.StandInServer
import com.zendelix.units.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The account jobs in the running app against the stand-in: login (a wrong password shows the error), My page with
 * the user's name and lists, the about-me text edited and saved, a setting the app then reads, and logout.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityAccountTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // RepositoryManager and the profile live data are process-wide, while every test has a new Application
        RepositoryManager::class.java.getDeclaredField("unique").apply { isAccessible = true }.set(null, null)
        StandInServer.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (30 s at most). */
    private fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        return done()
    }

    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T> FragmentManager.find(type: Class<T>): T? = fragments.filterIsInstance(type).firstOrNull()

    private fun myPage(): MyPageFragment {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idle()
        return activity.currentPage as MyPageFragment
    }

    /** The signed-in user's profile as the app stores it (an empty profile when nobody is signed in). */
    private fun user(): User? = RepositoryManager.instance(RuntimeEnvironment.getApplication()).userProfile
        .load(UserProfileRepository.userProfileDefaultLocalId()).sync()

    /** Logs in through the login sheet's e-mail form; returns the sheet. */
    private fun logIn(page: Fragment, password: String): LoginBottomSheetDialog {
        val sheet = LoginBottomSheetDialog.newInstance()
        sheet.show(page.childFragmentManager, "login")
        idle()
        val form = sheet.childFragmentManager.findFragmentByTag("login_email_fragment")!!.requireView()
        form.findViewById<EditText>(R.id.edit_text_email).setText("anna@example.org")
        form.findViewById<EditText>(R.id.edit_text_password).setText(password)
        form.findViewById<View>(R.id.button_login).performClick()
        return sheet
    }

    private fun logInAnna(): MyPageFragment {
        val page = myPage()
        logIn(page, "glockner")
        assertTrue(waitFor { user()?.firstName == "Anna" })
        return page
    }

    @Test
    fun wrongPasswordShowsTheErrorAndTheRightOneLogsIn() {
        val page = myPage()
        val sheet = logIn(page, "wrong")
        assertTrue(waitFor { sheet.childFragmentManager.find(AlertDialogFragment::class.java) != null })
        assertNull(user()?.firstName)

        sheet.dismiss()
        logIn(page, "glockner")
        assertTrue(waitFor { user()?.firstName == "Anna" })
    }

    @Test
    fun myPageShowsTheUsersNameAndLists() {
        val page = logInAnna()
        assertTrue(waitFor { texts(page.view).contains("Anna Berger") })
        assertTrue(page.view!!.findViewById<View>(R.id.layout_logged_in).isShown)
        assertNotNull(page.childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container))
    }

    @Test
    fun aboutMeTextIsEditedAndSaved() {
        logInAnna()
        val editor = EditUserProfileFragment.newInstance(activity.getString(R.string.profile_edit), user())
        activity.showPage(editor, null)
        idle()
        val aboutMe = editor.requireView().findViewById<EditText>(R.id.about_me)
        assertTrue(waitFor { (aboutMe.parent as View).visibility == View.VISIBLE })
        aboutMe.setText("Up in the Glockner group every weekend")

        assertTrue(waitFor { user()?.texts?.aboutMe == "Up in the Glockner group every weekend" })
    }

    @Test
    fun unitSystemSetInTheSettingsIsWhatTheFormattersUse() {
        val settings = SettingsModuleFragment.newInstance(activity.getString(R.string.preference_key_app_general_screen), "Settings")
        activity.showPage(settings, null)
        idle()
        val fragment = settings.childFragmentManager.find(SettingsFragment::class.java)!!
        val units = fragment.findPreference<ListPreference>(activity.getString(R.string.preference_key_app_general_distance_unit_system))!!
        if (units.callChangeListener("IMPERIAL")) {
            units.value = "IMPERIAL"
        }

        assertEquals(UnitSystem.IMPERIAL, FormatterFactory2.create(activity).unitSystem)
    }

    @Test
    fun logoutEndsTheSessionAndShowsTheLoggedOutPage() {
        val page = logInAnna()
        page.requireView().findViewById<View>(R.id.my_page_logout).performClick()
        idle()
        page.onClick(page.childFragmentManager.find(AlertDialogFragment::class.java)!!, DialogInterface.BUTTON_POSITIVE)

        assertTrue(waitFor { user()?.firstName == null && page.requireView().findViewById<View>(R.id.layout_logged_out).isShown })
        assertTrue(OAX(activity).communityX().user().canAutoLogin().sync() != true)
    }
}
