package com.zendelix.showcase.buddybeacon.picker

import android.app.Application
import android.content.Intent
import android.content.SyncResult
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.CommunitySyncAdapter
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.framework.AccountUtils
import com.zendelix.showcase.AppSingletons
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * J15 (part 19): the app opened with a buddy-beacon share link follows the sharer (members only) and shows the list
 * of people I follow.
 */
@RunWith(RobolectricTestRunner::class)
class FollowByLinkTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var link: String

    @Before
    fun setUp() {
        StandInServer.start()
        OA.sharedConfiguration = null
        AppSingletons.reset()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val lena = OAX(app)
        assertTrue(lena.communityX().user().login("lena@example.org", "krimml").sync()!!.isSuccess)
        link = lena.buddyBeacon().requestShareLink().sync()!!.data!!
        lena.communityX().user().logout().sync()
    }

    private fun signIn(email: String, password: String) {
        assertTrue(OAX(app).communityX().user().login(email, password).sync()!!.isSuccess)
        RepositoryManager.instance(app).userProfile.sync(SyncTrigger.USER, false)
    }

    private fun openLink(): BuddyBeaconFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.currentPage as BuddyBeaconFragment
    }

    /** Runs the main looper and, as Android would, the community sync the app requested, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        val account = AccountUtils.createOrGetAccount(app)
        val authority = app.getString(R.string.communityAuthority)
        var syncsRun = 0
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val status = ShadowContentResolver.getStatus(account, authority)
            if (status != null && status.syncRequests > syncsRun) {
                syncsRun = status.syncRequests
                CommunitySyncAdapter(app, true).onPerformSync(account, status.syncExtras, authority, null, SyncResult())
            }
            Thread.sleep(20)
        }
    }

    @Test
    fun aMemberOpeningTheLinkFollowsTheSharer() {
        signIn("sepp@example.org", "kaprun")
        val page = openLink()
        val list = { page.childFragmentManager.findFragmentById(R.id.fragment_container) as? SnippetListFragment }
        waitFor { list()?.snippets?.map { it.title } == listOf("Lena Moser") }
        assertEquals(listOf("Lena Moser"), list()?.snippets?.map { it.title })
        OAX(app).communityX().user().logout().sync()
    }

    @Test
    fun withoutMembershipTheLinkAsksToJoinAndFollowsNoOne() {
        signIn("anna@example.org", "glockner")
        val page = openLink()
        waitFor { page.childFragmentManager.fragments.any { it is LoginBottomSheetDialog } }
        assertTrue(page.childFragmentManager.fragments.any { it is LoginBottomSheetDialog })
        assertFalse(OAX(app).buddyBeacon().fetchFollowingList().sync()!!.data!!.any { it.id == "u3" })
        OAX(app).communityX().user().logout().sync()
    }
}
