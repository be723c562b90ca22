package com.zendelix.showcase.community

import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import android.app.DatePickerDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.mapbox.mapboxsdk.Mapbox
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.modules.EditUserProfileFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.settings.ButtonPreference
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.showcase.settings.SettingsModuleFragment
import com.zendelix.units.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/**
 * The account jobs in the running app against the stand-in: login (a wrong password shows the error once), My page with
 * the user's name and lists, the about-me text edited and saved, a setting the app then reads, and signing out.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityAccountTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        startStandIns(online = true)
        activity = startApp()
    }

    private val requestedSyncs = RequestedSyncs()

    /** Runs the main looper and the requested syncs until [done] holds. */
    private fun waitFor(done: () -> Boolean) = idleUntil(each = requestedSyncs::run, done = done)

    private fun <T> FragmentManager.find(type: Class<T>): T? = fragments.filterIsInstance(type).firstOrNull()

    private fun myPage(): MyPageFragment {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idle()
        return activity.currentPage as MyPageFragment
    }

    /** The signed-in user's profile as the app stores it (an empty profile when nobody is signed in). */
    private fun user(): User? = RepositoryManager.instance(RuntimeEnvironment.getApplication()).userProfile
        .load(UserProfileRepository.userProfileDefaultLocalId()).sync()

    /** Logs in through the login sheet's e-mail form (its button, or the Enter key in the password field); returns the sheet. */
    private fun logIn(page: Fragment, password: String, enterKey: Boolean = false, email: String = "anna@example.org"): LoginBottomSheetDialog {
        val sheet = LoginBottomSheetDialog.newInstance()
        sheet.show(page.childFragmentManager, "login")
        idle()
        val form = sheet.childFragmentManager.findFragmentByTag("login_email_fragment")!!.requireView()
        form.findViewById<EditText>(R.id.edit_text_email).setText(email)
        val passwordField = form.findViewById<EditText>(R.id.edit_text_password)
        passwordField.setText(password)
        if (enterKey) {
            passwordField.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            passwordField.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        } else {
            form.findViewById<View>(R.id.button_login).performClick()
        }
        return sheet
    }

    private fun logInAnna(): MyPageFragment {
        val page = myPage()
        logIn(page, "glockner")
        assertTrue(waitFor { user()?.firstName == "Anna" })
        return page
    }

    /** My page's link to the own profile, and the profile page's edit button: the profile editor. */
    private fun openOwnProfileEditor(page: MyPageFragment): EditUserProfileFragment {
        assertTrue(waitFor { page.requireView().findViewById<View>(R.id.user_public_profile_link).isShown })
        page.requireView().findViewById<View>(R.id.user_public_profile_link).performClick()
        idle()
        val profile = activity.currentPage as UserProfileModule
        assertTrue(waitFor { profile.requireView().findViewById<View>(R.id.fab_edit).isShown })
        // the edit button shows its sign and says what it does (a blank circle before)
        profile.requireView().findViewById<ImageView>(R.id.fab_edit).let { assertTrue(it.drawable != null && it.contentDescription == activity.getString(R.string.profile_edit)) }
        profile.requireView().findViewById<View>(R.id.fab_edit).performClick()
        idle()
        return activity.currentPage as EditUserProfileFragment
    }

    @Test
    fun wrongPasswordShowsTheErrorAndTheRightOneLogsIn() {
        val page = myPage()
        val sheet = logIn(page, "wrong", enterKey = true)
        // once no login runs any more, the error shows in one dialog
        val errors = { sheet.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>() }
        assertTrue(waitFor { sheet.childFragmentManager.findFragmentByTag("login_fragment") == null && errors().isNotEmpty() })
        assertEquals(1, errors().size)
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
        // the round shortcut buttons show their words with room: Lists scrolls the page to the lists, Challenges opens their knowledge page
        val lists = page.requireView().findViewById<TextView>(R.id.circular_buttons_first_item)
        val challenges = page.requireView().findViewById<TextView>(R.id.circular_buttons_fourth_item)
        assertTrue(lists.isShown && lists.height > 0 && challenges.isShown && challenges.height > 0)
        assertEquals(listOf("Lists", "Challenges"), listOf(lists.text.toString(), challenges.text.toString()))
        lists.performClick()
        val scroll = page.requireView().findViewById<View>(R.id.layout_logged_in)
        assertTrue(idleUntil(tick = 50, each = scroll::computeScroll) { scroll.scrollY > 0 }) // (a drawn frame's scroll step)
        challenges.performClick()
        assertTrue(waitFor { page.childFragmentManager.findFragmentByTag("challenge_knowlegde_page") != null })
    }

    @Test
    fun aboutMeTextEditedOnTheOwnProfileIsSaved() {
        val page = logInAnna()
        val editor = openOwnProfileEditor(page)
        val aboutMe = editor.requireView().findViewById<EditText>(R.id.about_me)
        assertTrue(waitFor { (aboutMe.parent as View).visibility == View.VISIBLE })
        aboutMe.setText("Up in the Glockner group every weekend")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EditableTextWatcher.DELAY_MILLIS)) // the editor stores the text once typing pauses
        activity.onBackPressed()

        assertTrue(waitFor { "Up in the Glockner group every weekend" in texts((activity.currentPage as? UserProfileModule)?.view) })
        // back on My page, its sync button takes the profile to the stand-in
        activity.onBackPressed()
        assertTrue(waitFor { activity.currentPage === page })
        page.requireView().findViewById<View>(R.id.button_synchronize).performClick()
        val server = { OAX(activity).communityX().synchronization().loadProfile().sync()?.data?.texts?.aboutMe }
        assertTrue(waitFor { server() == "Up in the Glockner group every weekend" })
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

        assertEquals(UnitSystem.IMPERIAL, FormatterFactory.create(activity).unitSystem)
    }

    @Test
    @Config(instrumentedPackages = ["com.mapbox.mapboxsdk"]) // Mapbox's file source without its native library
    fun signingOutInTheSettingsEndsTheSessionAndShowsSignInAgain() {
        logInAnna()
        Mapbox.getInstance(activity, "pk.standin") // the settings' storage entries use Mapbox's file source
        val settings = SettingsModuleFragment.newInstance(null, "Settings")
        activity.showPage(settings, null)
        idle()
        val fragment = settings.childFragmentManager.find(SettingsFragment::class.java)!!
        fun button(key: Int) = fragment.findPreference<ButtonPreference>(activity.getString(key))!!
        assertTrue(waitFor { button(R.string.preference_key_account_sign_out).isVisible })
        button(R.string.preference_key_account_sign_out).onClick(null)
        idle()
        settings.onClick2(settings.childFragmentManager.findFragmentByTag("logout_dialog") as AlertDialogFragment, DialogInterface.BUTTON_POSITIVE)

        assertTrue(waitFor { user()?.firstName == null && button(R.string.preference_key_account_sign_in).isVisible })
        assertTrue(OAX(activity).communityX().user().canAutoLogin().sync() != true)
        // back on My page (leaving the settings asks for a sync, refused as nobody is signed in): the signed-out layout
        activity.onBackPressed()
        assertTrue(waitFor { (activity.currentPage as MyPageFragment).view?.findViewById<View>(R.id.layout_logged_out)?.isShown == true })
    }

    /** A birthday picked west of Greenwich (where its midnight GMT is the evening before) shows, and opens the picker again, on its day. */
    @Test
    fun aPickedBirthdayShowsAndOpensThePickerAgainOnItsDay() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val editor = openOwnProfileEditor(logInAnna())
            val picker = { (editor.childFragmentManager.findFragmentByTag(DatePickerFragment::class.java.name) as? DialogFragment)?.dialog as? DatePickerDialog }
            val birthday = editor.requireView().findViewById<View>(R.id.date_of_birth)
            assertTrue(waitFor { birthday.isShown })
            birthday.performClick()
            assertTrue(waitFor { picker()?.isShowing == true })
            picker()!!.updateDate(1985, Calendar.JUNE, 15)
            picker()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(waitFor { picker() == null && texts(birthday).any { "1985" in it } })
            // both showed the 14th
            assertTrue(texts(birthday).toString(), texts(birthday).any { "6/15/1985" in it })
            birthday.performClick()
            assertTrue(waitFor { picker()?.isShowing == true })
            assertEquals(15, picker()!!.datePicker.dayOfMonth)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theProfileEditorOpensForAUserWithoutAGender() {
        // Max has no gender on the stand-in, as a user who has just registered
        val page = myPage()
        logIn(page, "venediger", email = "max@example.org")
        assertTrue(waitFor { user()?.firstName == "Max" })
        val editor = openOwnProfileEditor(page)
        assertTrue(waitFor { activity.getString(R.string.gender_undefined) in texts(editor.view) })
    }

    @Test
    fun myPageShowsItsSyncButtonsWordAndNoRawPlaceholder() {
        val page = logInAnna()
        val button = page.requireView().findViewById<TextView>(R.id.button_synchronize)
        assertTrue(waitFor { button.isShown })
        button.performClick()
        idle()
        assertEquals(activity.getString(R.string.sync_now), button.text.toString())
        assertTrue(texts(activity.window.decorView).none { "{value}" in it })
        // the sync ends (on its own thread), and so does the page's syncing state: the button and no "Syncing…" snackbar
        assertTrue(idleUntil(tick = 100, each = requestedSyncs::run) { button.isEnabled && views(activity.window.decorView).none { it is Snackbar.SnackbarLayout } })
    }
}
