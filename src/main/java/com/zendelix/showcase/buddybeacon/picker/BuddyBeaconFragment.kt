/*
 * Shows the list of buddies the user watches, inside a child snippet list that this screen sets up
 * with the buddy beacon query, an empty-state text and action menus. When the screen was opened
 * with a share link, the current user is observed and BuddyBeaconHelper.startWatching is called
 * for that link until a member has handled it. A tap on a buddy opens its snippet only when the
 * buddy's bounding box lies on the current map; otherwise a toast explains why nothing opened.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.snippet.OoiSnippetsFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.geo.GeoUtils
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.map.icon.MapPointFactory
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.framework.views.LayoutHolder

class BuddyBeaconFragment : NavigationRequest(), Observer<BuddyBeaconSnippetData>,
    SnippetListFragment.SnippetsLoadedListener, SnippetListFragment.ItemClickListener {

    /**
     * This is assigned only when the container is empty. After recreation the fragment manager
     * restores the child, and this field stays unassigned.
     */
    private lateinit var ooiSnippetsFragment: OoiSnippetsFragment

    override fun onChanged(buddyBeaconSnippetData: BuddyBeaconSnippetData?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The screen is tracked every time its view is created, so returning from the back stack
        // counts again.
        Analytics.trackScreen(null, this)

        val layout = LayoutHolder.inflate(R.layout.fragment_buddybeacon_ifollow_list, inflater, container)

        val toolbar = layout.findViewById<Toolbar>(R.id.toolbar)
        setToolbar(toolbar)
        toolbar.title = getString(R.string.buddybeacon_watch_heading)

        // A restored child fragment is already in the container, so this check keeps a second list
        // from being added on top of it.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            ooiSnippetsFragment = SnippetListFragment.newBuilder()
                .setRepositoryQuery(BuddyBeaconRepositoryQuery.builder().build())
                .setEmptyViewConfiguration(
                    EmptyViewConfig.builder()
                        .setText(getString(R.string.buddybeacon_empty_watch_list_state)).build()
                )
                .setActionMenus(R.menu.delete_menu, R.menu.buddy_beacon_menu)
                .build()

            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ooiSnippetsFragment)
                .commit()
        }

        setupView(layout.root)
        return layout.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A share link the app was opened with (MainActivity's intents) is followed once, when the user is a member:
        // at once, or after signing in on the login sheet that the first check shows (a new user opens the link first).
        arguments?.getString(ARG_SHARE_LINK)?.let { shareLink ->
            var checked = false
            // Tied to the view lifecycle, so the observer goes away with the view. Trace: a first
            // emission with a non-member calls startWatching and keeps the argument; later
            // non-member emissions are skipped; a member emission removes the argument and calls
            // startWatching; after that the missing key stops all further calls. Because checked
            // is local, a new view starts the check again while the argument is still present.
            CurrentUserViewModel.forFragment(this).observe(viewLifecycleOwner) { user ->
                if (arguments?.containsKey(ARG_SHARE_LINK) == true && (!checked || UserFeatureGate.isMember(user))) {
                    checked = true
                    if (UserFeatureGate.isMember(user)) {
                        arguments?.remove(ARG_SHARE_LINK)
                    }
                    BuddyBeaconHelper.startWatching(this, shareLink)
                }
            }
        }
    }

    override fun onSnippetsLoaded(fragment: SnippetListFragment, loadResult: LoadResult<OoiSnippet>) {
    }

    override fun onItemClick(parent: SnippetListFragment, snippet: OoiSnippet) {

        val boundingBox = MapPointFactory.boundingBoxOf(snippet)
        // A buddy whose position lies outside the current map region is not opened, and the user
        // is told why instead.
        if (GeoUtils.doesBoxMissCurrentMap(context, boundingBox)) {
            val toastMessage = R.string.buddybeacon_alert_buddy_outside_project_region
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show()
            return
        }

        NavigationActions.openSnippetFromBuilder(parent, snippet)
    }

    companion object {
        private const val ARG_SHARE_LINK = "share_link"

        @JvmStatic
        @JvmOverloads
        fun create(shareLink: String? = null): BuddyBeaconFragment {
            return BuddyBeaconFragment().apply {
                // A null link still stores the key, but onViewCreated reads it with getString, so
                // a null value skips the share-link handling.
                arguments = Bundle().apply { putString(ARG_SHARE_LINK, shareLink) }
            }
        }
    }
}
