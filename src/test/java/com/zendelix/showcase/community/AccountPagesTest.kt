package com.zendelix.showcase.community

import android.content.ClipboardManager
import android.content.SyncResult
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.mapbox.mapboxsdk.Mapbox
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.api.sync.CommunitySyncAdapter
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.TracksRepository
import com.zendelix.sdk.api.sync.framework.AccountUtils
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.tap
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import com.zendelix.showcase.withAndroidKeyStore
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.auth.LoaderHelper
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.PendingActivationFragment
import com.zendelix.showcase.modules.PendingSyncElementsFragment
import com.zendelix.showcase.modules.ProPurchaseFragment
import com.zendelix.showcase.modules.RegistrationFragment
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.settings.ButtonPreference
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.showcase.settings.SettingsModuleFragment
import com.zendelix.showcase.settings.VersionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import java.net.URLEncoder

/**
 * Account pages against the stand-in: the registration web flow, the settings' sign-in and version info, the Pro purchase page
 * (billing answers unpaid), the pending sync elements (reached from My page's snackbar, which shows above the bottom bar).
 */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        startStandIns()
        activity = startApp()
    }

    private fun waitFor(done: () -> Boolean) = idleUntil(done = done)

    private fun <T : Fragment> open(page: T): T = page.also { activity.showPage(it, null); idle() }

    private fun Fragment.webView(): WebView = requireView().findViewById(R.id.web_view)

    @Test
    fun registrationWebPageFromTheStandInEndsInPendingActivation() = withAndroidKeyStore {
        val page = open(RegistrationFragment.newInstance(OAX(activity)))
        val web = shadowOf(page.webView())
        assertTrue(URL(web.lastLoadedUrl).readText().contains("action=\"register.ctrl\""))
        // the form as the page sends it, with the password ta"u\ern; the stand-in's answer opens the app link the page intercepts
        val done = URL(web.lastLoadedUrl.substringBefore("register.html") + "register.ctrl?email=lea@example.org&password=" + URLEncoder.encode("ta\"u\\ern", "UTF-8") + "&firstName=Lea").readText()
        assertTrue(done.contains("hohetauern://registereduser"))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(page.webView(), "hohetauern://registereduser"))
        // the page's bridge answers the entered user name, then the password, in JSON as a WebView gives them
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"lea@example.org\"")
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"ta\\\"u\\\\ern\"")
        idle()
        assertTrue(activity.currentPage is PendingActivationFragment)
        // the stored credentials sign in (the password was stored as ta\"u\\ern, which the stand-in refused)
        assertTrue(OAX(activity).communityX().user().autoLogin().sync()!!.isSuccess)
    }

    @Test
    fun loadersWhoseRequestsRefuseTheirArgumentsDeliverNothing() {
        val page = open(PendingActivationFragment.newInstance("lea@example.org"))
        val results = mutableListOf<Any?>()
        // no bundle to resend the activation with; a user name with no password to log in with (each threw: "must not be null")
        LoaderHelper.loadResendActivation(page, null, true) { results.add(it) }
        LoaderHelper.loadLogin(page, Bundle().apply { putString("login_user_name", "lea@example.org") }) { results.add(it) }
        idle()
        assertTrue(results.isEmpty())
    }

    @Test
    @Config(instrumentedPackages = ["com.mapbox.mapboxsdk"]) // Mapbox's file source without its native library
    fun settingsSignInOpensTheLoginSheet() {
        // the settings' storage entries set Mapbox's cache path
        Mapbox.getInstance(activity, "pk.standin")
        val settings = open(SettingsModuleFragment.newInstance(null, "Settings"))
        val fragment = settings.childFragmentManager.fragments.filterIsInstance<SettingsFragment>().first()
        val signIn = fragment.findPreference<ButtonPreference>(activity.getString(R.string.preference_key_account_sign_in))!!
        assertTrue(waitFor { signIn.isVisible })
        assertFalse(signIn.isSelectable)
        // the row and its button read what they do (they read "Register")
        assertEquals(activity.getString(R.string.login), signIn.title)
        signIn.onClick(null)
        idle()
        assertTrue(settings.childFragmentManager.fragments.any { it is LoginBottomSheetDialog })
    }

    @Test
    @Config(instrumentedPackages = ["com.mapbox.mapboxsdk"]) // Mapbox's file source without its native library
    fun versionInfosCopyToClipboardCopiesTheAppInfo() {
        Mapbox.getInstance(activity, "pk.standin")
        // the drawer's Settings, scrolled to Version info, whose row a finger taps
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.settings, 0)
        idle()
        val settings = activity.currentPage as SettingsModuleFragment
        settings.childFragmentManager.fragments.filterIsInstance<SettingsFragment>().first().scrollToPreference(activity.getString(R.string.preference_key_info_version))
        idle()
        tap(views(settings.view).first { it is TextView && it.text == activity.getString(R.string.version_info) })
        val dialog = { settings.childFragmentManager.findFragmentByTag("version_info_dialog_fragment") as AlertDialogFragment? }
        assertTrue(waitFor { dialog()?.dialog?.isShowing == true })
        val info = VersionInfo.getAppInfo(activity)
        assertTrue(info in texts(dialog()!!.dialog!!.window!!.decorView))
        // Copy to clipboard (the neutral button) copies the info shown (nothing was copied)
        tap((dialog()!!.dialog as MaterialDialog).getActionButton(WhichButton.NEUTRAL))
        idle()
        assertEquals(info, activity.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text)
    }

    @Test
    fun proPurchasePageBuysNothingWhereTheProjectSellsNoProAndItsLoginLinkOpensTheSheet() {
        val page = open(ProPurchaseFragment.newInstance(OAX(activity).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO)))
        val client = shadowOf(page.webView()).webViewClient
        // the stand-in's project settings name no "pro" point of sale (once the app has fetched them): the purchase link is not taken
        waitFor { !PurchaseSettings.areProAccountUpgradesEnabled(activity) }
        assertFalse(client.shouldOverrideUrlLoading(page.webView(), "hohetauern://purchase/pro"))
        assertNull(ViewModelProvider(activity)[BillingViewModel::class.java].activePlans.value)
        assertTrue(client.shouldOverrideUrlLoading(page.webView(), "hohetauern://login"))
        idle()
        assertTrue(page.childFragmentManager.fragments.any { it is LoginBottomSheetDialog })
    }

    /** The user records the track "Morning walk", which is not synced yet. */
    private fun recordTrack() {
        val repositories = RepositoryManager.instance(activity)
        // the app loads its sync status (each repository's unsynced objects) in the background once it has started:
        // a track made before that status arrives is missing from it
        assertTrue(waitFor { repositories.getSyncStatus(SyncAuthority.COMMUNITY).unsyncedObjectIds.isNotEmpty() })
        val tracks = repositories.tracks
        val line = listOf(ApiLocation(47.07, 12.69), ApiLocation(47.08, 12.70))
        val path = TourPath.builder()
            .segments(listOf(Segment.builder().from(LineString.builder().coordinates(line).build()).build()))
            .meta(TourPath.Meta.builder().summary(TourPathSummary.builder().length(1500.0).build()).build())
            .build()
        val track = tracks.newItem(Bundle().apply { putString(TracksRepository.ARG_TITLE, "Morning walk") })
        tracks.create(track!!.newBuilder().path(path).metrics(Metrics.builder().length(1500).build()).build())!!.sync()
    }

    @Test
    fun pendingSyncElementsListTheTrackThatCouldNotSync() {
        recordTrack()
        // Android's periodic community sync runs while nobody is signed in
        CommunitySyncAdapter(activity.application, true).onPerformSync(AccountUtils.createOrGetAccount(activity),
            Bundle(), activity.getString(R.string.communityAuthority), null, SyncResult())

        val page = open(PendingSyncElementsFragment.newInstance())
        val list = { page.childFragmentManager.findFragmentById(R.id.fragment_container) as? SnippetListFragment }
        val shown = { list()?.snippets?.map { it.title } }
        assertTrue(shown().toString(), waitFor { shown() == listOf("Morning walk") })
        // My page's count of them is the list's (it also counted the profile's placeholder, made at the start, which is no change)
        assertEquals(1, RepositoryManager.instance(activity).getSyncStatus(SyncAuthority.COMMUNITY).unsyncedObjectIdsCount)
    }

    @Test
    fun myPagesSnackbarOfPendingElementsShowsAboveTheBottomBarAndOpensThem() {
        signIn("anna@example.org", "glockner")
        activity = startApp()
        recordTrack()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        bar.selectedItemId = R.id.community
        val snackbar = { views(activity.window.decorView).firstOrNull { it is Snackbar.SnackbarLayout && it.isShown } }
        assertTrue(waitFor { snackbar() != null && "1 pending element" in texts(snackbar()) })
        idle()
        // it lay exactly under the bottom bar
        val top = { view: View -> IntArray(2).also { view.getLocationOnScreen(it) }[1] }
        assertTrue(top(snackbar()!!) + snackbar()!!.height <= top(bar))
        views(snackbar()).single { it is TextView && it.text.toString().equals(activity.getString(R.string.view), true) }.performClick()
        assertTrue(waitFor { activity.currentPage is PendingSyncElementsFragment })
        // back on My page the bar slides in again, the snackbar above it (it stayed under the bar)
        activity.onBackPressed()
        assertTrue(idleUntil(tick = 50) { snackbar() != null && bar.translationY == 0f && top(snackbar()!!) + snackbar()!!.height <= top(bar) })
    }
}
