package com.zendelix.showcase.buddybeacon.picker

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.EditText
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import androidx.core.content.ContextCompat
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.PinMapIcon
import com.zendelix.showcase.community.RequestedSyncs
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app opened with a buddy-beacon share link follows the sharer (members only) and shows the list of people I
 * follow, and the sharer's beacon on the map.
 */
@RunWith(RobolectricTestRunner::class)
class FollowByLinkTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var link: String

    @Before
    fun setUp() {
        startStandIns(online = true)
        val lena = OAX(app)
        assertTrue(lena.communityX().user().login("lena@example.org", "krimml").sync()!!.isSuccess)
        link = lena.buddyBeacon().requestShareLink().sync()!!.data!!
        // Stamping the beacon with the current time is what lets the map test expect the position
        // colour for Lena's pin.
        lena.buddyBeacon().send(listOf(BuddyBeaconMessage.builder().point(ApiLocation(47.08, 12.69))
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis())).build())).sync()
        lena.communityX().user().logout().sync()
    }

    private fun openLink(): BuddyBeaconFragment {
        // The cast fails the test if the link does not land on the buddy-beacon page.
        return startApp(Intent(Intent.ACTION_VIEW, Uri.parse(link))).currentPage as BuddyBeaconFragment
    }

    private val requestedSyncs = RequestedSyncs()

    /** Runs the main looper and, as Android would, the community sync the app requested, until [done] holds. */
    private fun waitFor(done: () -> Boolean) = idleUntil(each = requestedSyncs::run, done = done)

    @Test
    fun aMemberOpeningTheLinkFollowsTheSharer() {
        signIn("sepp@example.org", "kaprun")
        val page = openLink()
        // The list is looked up again on every call because the container's fragment can change
        // while loading; `as?` gives null until a SnippetListFragment is there.
        val list = { page.childFragmentManager.findFragmentById(R.id.fragment_container) as? SnippetListFragment }
        waitFor { list()?.snippets?.map { it.title } == listOf("Lena Moser") }
        assertEquals(listOf("Lena Moser"), list()?.snippets?.map { it.title })
        OAX(app).communityX().user().logout().sync()
    }

    @Test
    fun aNewUserOpeningTheLinkFollowsTheSharerOnceSignedInOnTheSheetAsAMember() {
        signIn("sepp@example.org", "kaprun")
        // Sepp must follow no one yet, so the later list of "Lena Moser" can only come from the
        // sign-in on the sheet.
        OAX(app).buddyBeacon().unfollow(listOf("5103")).sync() // Sepp follows no one yet
        OAX(app).communityX().user().logout().sync()
        val page = openLink()
        waitFor { page.childFragmentManager.fragments.any { it is LoginBottomSheetDialog } }
        val sheet = page.childFragmentManager.fragments.filterIsInstance<LoginBottomSheetDialog>().single()
        // The e-mail form is a child of the sheet, found by its tag; `requireView` throws if the
        // form has no view yet.
        val form = sheet.childFragmentManager.findFragmentByTag("login_email_fragment")!!.requireView()
        form.findViewById<EditText>(R.id.edit_text_email).setText("sepp@example.org")
        form.findViewById<EditText>(R.id.edit_text_password).setText("kaprun")
        form.findViewById<View>(R.id.button_login).performClick()

        val list = { page.childFragmentManager.findFragmentById(R.id.fragment_container) as? SnippetListFragment }
        // The follow happens only after the login, so this wait also runs the community syncs the
        // login requested.
        waitFor { list()?.snippets?.map { it.title } == listOf("Lena Moser") }
        assertEquals(listOf("Lena Moser"), list()?.snippets?.map { it.title })
        OAX(app).communityX().user().logout().sync()
    }

    @Test
    fun theFollowerSeesTheSharersBeaconOnTheMapWithItsFreshnessColour() {
        signIn("sepp@example.org", "kaprun")
        val page = openLink()
        val list = { page.childFragmentManager.findFragmentById(R.id.fragment_container) as? SnippetListFragment }
        waitFor { list()?.snippets?.map { it.title } == listOf("Lena Moser") }
        // `refresh()` makes the map content reload now that Sepp follows Lena, instead of waiting
        // for its next load.
        val content = MapContentLiveData.getInstance(app).apply { refresh() }
        waitFor { content.value?.snippetList?.any { it.title == "Lena Moser" } == true }
        val beacon = content.value!!.snippetList.single { it.title == "Lena Moser" }
        // The beacon must yield exactly one icon, and it must be a pin, or `single()` or the cast
        // fails.
        val pin = FeatureFactory.createSnippetFeature(app, beacon)!!.icons!!.single() as PinMapIcon
        assertEquals(ContextCompat.getColor(app, R.color.oa_map_position_color), ColorParser.asColor(pin.iconColor, 0))
        OAX(app).communityX().user().logout().sync()
    }

    @Test
    fun withoutMembershipTheLinkAsksToJoinAndFollowsNoOne() {
        signIn("anna@example.org", "glockner")
        val page = openLink()
        waitFor { page.childFragmentManager.fragments.any { it is LoginBottomSheetDialog } }
        assertTrue(page.childFragmentManager.fragments.any { it is LoginBottomSheetDialog })
        // Without membership, the following list fetched from the server must not gain the id that
        // Sepp unfollowed in the new-user test.
        assertFalse(OAX(app).buddyBeacon().fetchFollowingList().sync()!!.data!!.any { it.id == "5103" })
        // the sheet's close button shows its sign with room, and its tap closes the sheet
        val close = page.childFragmentManager.fragments.filterIsInstance<LoginBottomSheetDialog>().single().requireView().findViewById<ImageView>(R.id.button_close)
        // The sign must show, take up height and have a drawable, so a close button that is
        // present but collapsed or blank fails here.
        assertTrue(close.isShown && close.height > 0 && close.drawable != null)
        close.performClick()
        // `waitFor` returns the result of its condition, so the assertion fails if the sheet never
        // goes away.
        assertTrue(waitFor { page.childFragmentManager.fragments.none { it is LoginBottomSheetDialog } })
        OAX(app).communityX().user().logout().sync()
    }
}
