/*
 * Routes the user into the buddy beacon sending and watching screens and builds the status text
 * shown for a beacon. Membership checks from UserFeatureGate decide the path: without the required
 * status the user sees help pages or the community dialog, and with it either introductory
 * knowledge pages or the feature itself opens. The sending and watching flows share one flag,
 * BuddyBeaconPreferences.knowledgePagesShown, which sendBeacon and stopBeacon(firstTime = true)
 * set. Once either flow has passed, both skip the introduction. Deep-link watching goes through
 * followShareLink, which syncs the repository before opening the beacon screen.
 */
package com.zendelix.showcase.buddybeacon

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.Observer
import com.zendelix.datacollector.DataCollector
import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.showcase.buddybeacon.picker.BeaconSharingFragment
import com.zendelix.showcase.buddybeacon.picker.BuddyBeaconFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import com.zendelix.showcase.user.UserFeatureGate
import java.util.Date
import java.util.concurrent.TimeUnit

object BuddyBeaconHelper {

    /**
     * Stateless listener handed to navigation requests so that the map, once it reports its
     * interaction handle, switches the buddy beacon overlay on; a null result is ignored.
     */
    private object BuddyBeaconOverlayListener : ResultListener<MapBoxFragment.MapInteraction> {

        override fun onResult(result: MapBoxFragment.MapInteraction?) {
            result ?: return
            showBuddyBeaconOverlay(result)
        }

        fun showBuddyBeaconOverlay(mapInteraction: MapBoxFragment.MapInteraction) {
            mapInteraction.setOverlayVisible(
                BaseMapOverlay.Name.BUDDY_BEACON,
                true
            )
        }

    }

    /**
     * Delivers a single true or false from the first user profile value observed; a null user or
     * membership counts as not pro.
     */
    @JvmStatic
    fun observeProStatus(applicationContext: Application, allowed: (Boolean) -> Unit) {
        UserProfileLiveData[applicationContext].observeOnce(
            Observer { user ->
                allowed(user?.membership?.isProUser == true)
            }
        )
    }

    /**
     * Pro users who have not yet seen the introduction get two pages ending in an open-feature
     * action, and those who have go straight to sendBeacon. Non-pro users always get the same two
     * pages, but the last one carries the become-pro action instead, so the feature is never
     * opened for them from here.
     */
    @JvmStatic
    fun startSharing(fragment: BaseFragment, ooiIds: List<String>) {
        UserFeatureGate.observeHasProUser(fragment) { hasPro ->
            if (hasPro) {
                if (!BuddyBeaconPreferences(fragment.requireContext()).knowledgePagesShown) {
                    val messagePages = arrayOf(
                        KnowledgePageFragment.Config(NavigationActions.HelpPage.BUDDYBEACON_SEND),
                        KnowledgePageFragment.Config(
                            NavigationActions.HelpPage.BUDDYBEACON_VIEW,
                            KnowledgePageFragment.Action.OPEN_FEATURE
                        )
                    )
                    NavigationActions.showKnowledgePages(
                        fragment,
                        messagePages.asList(),
                        "dialog_bubbybeacon_sending_knowledgepages"
                    )
                } else {
                    sendBeacon(fragment, ooiIds)
                }
            } else {
                val messagePages = arrayOf(
                    KnowledgePageFragment.Config(NavigationActions.HelpPage.BUDDYBEACON_SEND),
                    KnowledgePageFragment.Config(
                        NavigationActions.HelpPage.BUDDYBEACON_VIEW,
                        KnowledgePageFragment.Action.BECOME_PRO
                    )
                )
                NavigationActions.showKnowledgePages(
                    fragment,
                    messagePages.asList(),
                    "dialog_bubbybeacon_sending_knowledgepages"
                )
            }
        }
    }

    /**
     * Setting the flag here means a later startWatching also skips its introduction page.
     */
    @JvmStatic
    fun sendBeacon(fragment: BaseFragment, ooiIds: List<String>) {
        BuddyBeaconPreferences(fragment.requireContext()).knowledgePagesShown = true

        fragment.navigationDelegate.navigate(BeaconSharingFragment.newInstance(ooiIds), null)
    }

    /**
     * A non-null deepLinkUrl bypasses the introduction check entirely, so following a shared link
     * never shows knowledge pages and never sets the shown flag.
     */
    @JvmStatic
    fun startWatching(fragment: BaseFragment, deepLinkUrl: String?) {
        UserFeatureGate.observeHasMember(fragment) { hasMember ->
            if (hasMember) {
                if (deepLinkUrl != null) { // start from deeplink
                    followShareLink(fragment, deepLinkUrl)
                } else { // start in app
                    if (!BuddyBeaconPreferences(fragment.requireContext()).knowledgePagesShown) {
                        val messagePage = KnowledgePageFragment.Config(
                            NavigationActions.HelpPage.BUDDYBEACON_VIEW,
                            KnowledgePageFragment.Action.OPEN_FEATURE
                        )
                        NavigationActions.showKnowledgeConfig(
                            fragment,
                            messagePage
                        )
                    } else {
                        // firstTime = true records the introduction as shown, even though the user
                        // reached here because it already was; the write is then a no-op.
                        stopBeacon(fragment, true)
                    }
                }
            } else {
                NavigationActions.showCommunityDialog(fragment, true)
            }
        }
    }

    /**
     * The repository call answers asynchronously, so the fragment may already be detached when the
     * result arrives.
     */
    @JvmStatic
    fun followShareLink(fragment: BaseFragment, url: String) {
        RepositoryManager.instance(fragment.requireContext()).buddyBeacon
            .followUsingShareLink(url).async(
                ResultListener<Boolean> { result ->
                    if (!fragment.isAdded) return@ResultListener
                    if (result == true) {
                        // A sync is requested so the newly followed beacon shows up, then the
                        // beacon screen opens without touching the introduction flag.
                        RepositoryManager.instance(fragment.requireContext())
                            .requestSync(Repository.Type.BUDDY_BEACON)

                        stopBeacon(fragment, false)
                    } else {
                        // Both false and a null result end up here.
                        Toast.makeText(
                            fragment.requireContext(),
                            fragment.requireContext()
                                .getString(R.string.buddybeacon_share_link_revoked),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
    }

    /**
     * Opens BuddyBeaconFragment unless the caller already is one, optionally marking the
     * introduction as seen first.
     */
    @JvmStatic
    fun stopBeacon(fragment: BaseFragment, firstTime: Boolean) {
        // Only a navigation request gets the overlay listener; coming from the map page, the buddy beacon overlay is switched on there.
        (fragment as? NavigationRequest)?.addMapResultListener(BuddyBeaconOverlayListener)

        if (firstTime) {
            BuddyBeaconPreferences(fragment.requireContext()).knowledgePagesShown = true
        }

        // Skipping navigation when already on BuddyBeaconFragment keeps a second copy from being
        // pushed onto the stack.
        if (fragment !is BuddyBeaconFragment) {
            val fragmentInstance = BuddyBeaconFragment.create()

            fragment.navigationDelegate.navigate(fragmentInstance, null)
        }
    }

    /**
     * A positive lastBeaconSentAt selects a wording by age in whole seconds; zero or less means no
     * beacon has been sent, and the text then explains why.
     */
    fun getAlertMessage(context: Context, lastBeaconSentAt: Long): String {
        if (lastBeaconSentAt > 0) {
            // Truncating conversion: 10,999 ms becomes 10 s and gives "just now", while 45,000 ms
            // becomes 45 s and gives the one-minute text.
            val diff = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastBeaconSentAt)
            // A timestamp in the future gives a negative diff, which fails both ranges and falls
            // through to the clock-time text.
            return if (0 <= diff && diff <= 10) {
                context.getString(R.string.buddybeacon_alert_message_just_now)
            } else if (11 <= diff && diff <= 60) {
                context.getString(R.string.buddybeacon_alert_message_one_minute)
            } else {
                // Uses the device's 12/24-hour time format, so anything older than a minute is
                // shown as a time of day rather than an age.
                val dateFormat = android.text.format.DateFormat.getTimeFormat(context)
                val lastSentMessage = FormattedText.ofResource(
                    context,
                    R.string.buddybeacon_alert_message_last_seen
                )
                lastSentMessage.withValue(dateFormat.format(Date(lastBeaconSentAt))).text
            }
        } else {
            val preferences = BuddyBeaconPreferences(context)

            // In AUTO sending mode nothing is sent until track recording has started, so that
            // reason is reported before the status check.
            if (preferences.sendingDuration == BuddyBeaconPreferences.SendingDuration.AUTO && TrackRecorderSettings(
                    context
                ).state != DataCollector.TrackingState.STARTED
            ) {
                return context.getString(R.string.buddybeacon_alert_message_while_tracking)
            } else if (!preferences.isStatusActive) {
                return context.getString(R.string.buddybeacon_alert_message_not_sending)
            }
            // Reached when sending is active but no beacon has gone out yet.
            return context.getString(R.string.buddybeacon_alert_message_not_sent)
        }
    }
}
