/*
 * Enum of user actions on a tour snippet; perform switches on the constant and turns it into
 * navigation, a dialog or a toast through the given NavigationRequest. Most branches read the
 * snippet id and do nothing when the snippet or its id is null, while the track recorder and tour
 * planner branches ignore the snippet. Template and navigation start first wait for the user
 * check, then for the map result listener, and only then open the track recorder.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Intent
import android.widget.Toast
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.verbose.BasketSelector
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.icon.MapPointFactory
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.modules.EditTrackFragment
import com.zendelix.showcase.modules.TourEditFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.user.UserFeatureGate

enum class LatestTourAction {
    ADD_TO_DONE_LIST,
    EDIT_TOUR,
    EDIT_TRACK,
    NAVIGATE_TO_TOUR_PLANNER,
    NAVIGATE_TO_TRACK_RECORDER,
    OPEN_OOI,
    SHARE_OOI,
    USE_AS_TEMPLATE,
    START_NAVIGATION,

    ;

    /**
     * The fragment supplies context, navigation and dialogs; SHARE_OOI, USE_AS_TEMPLATE and
     * START_NAVIGATION cast it to BaseFragment, so for those actions it must be one.
     */
    fun perform(fragment: NavigationRequest, snippet: OoiSnippet?) {
        when (this) {
            OPEN_OOI -> {
                snippet?.id?.let {
                    fragment.navigation()
                        .navigate(ContentRequests.openContent(it, snippet.type), null)
                }
            }
            SHARE_OOI -> {
                // The online check runs before the snippet null check, so an offline user sees the
                // toast even when the snippet is null.
                if (!NetworkUtils.isOnline(fragment.requireContext())) {
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.alert_sharing_online,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return
                }
                val ooi = snippet ?: return
                NavigationActions.showChallengeDialog(fragment as BaseFragment, ooi)
            }
            // Both actions share one flow; they differ only in the TemplateMode handed to the
            // track recorder.
            USE_AS_TEMPLATE, START_NAVIGATION -> {
                val id = snippet?.id ?: return
                // The callback gets whether a user exists; without one the community dialog is
                // shown and nothing else happens.
                UserFeatureGate.observeHasUser(fragment as BaseFragment) {
                    if (!it) {
                        NavigationActions.showCommunityDialog(fragment as BaseFragment)
                        return@observeHasUser
                    }

                    // A null menuPageCallback ends the flow before any map listener is registered.
                    fragment.menuPageCallback() ?: return@observeHasUser

                    // A null map interaction ends the listener; snippet is non-null here because
                    // id was read from it above.
                    fragment.addMapResultListener(ResultListener { mapInteraction: MapBoxFragment.MapInteraction? ->
                        mapInteraction ?: return@ResultListener
                        // Show the template ooi on the map.
                        mapInteraction.showMapPoint(MapPointFactory.createMapPoint(snippet))

                        // Inside the lambda, this is still the enum constant, so START_NAVIGATION
                        // gives NAVIGATION and USE_AS_TEMPLATE gives TEMPLATE.
                        val templateMode = when (this) {
                            START_NAVIGATION -> TrackRecorder.TemplateMode.NAVIGATION
                            else -> TrackRecorder.TemplateMode.TEMPLATE
                        }

                        val fragmentTo = TrackRecorderModuleFragment.createFragment(
                            fragment.requireContext(),
                            null,
                            templateMode,
                            id,
                            false,
                            true
                        )
                        // The new fragment's arguments are copied into an Intent and passed to
                        // isOpen with the "track_recorder" tag; the fragment is navigated to only
                        // when isOpen returns false.
                        val state = Intent()
                        fragmentTo.arguments?.let {
                            state.putExtras(it)
                        }

                        if (!fragment.navigation().isOpen("track_recorder", state)) {
                            fragment.navigation().navigate(fragmentTo, null)
                        }
                    })
                }
            }

            ADD_TO_DONE_LIST -> {
                // Opens the basket selector for this id, tagged with the BOOKMARK action name.
                val id = snippet?.id ?: return
                fragment.showDialog(
                    BasketSelector.newInstance(id) as BaseDialogFragment,
                    VerboseAction.BOOKMARK.name
                )
            }
            // Unlike the template flow, there is no user check and no id or state; a default
            // recorder fragment is created.
            NAVIGATE_TO_TRACK_RECORDER -> {
                // Show the track recorder.
                if (!fragment.navigation().isOpen("track_recorder")) {
                    // Navigation happens only when isOpen("track_recorder") returns false.
                    fragment.navigation()
                        .navigate(TrackRecorderModuleFragment.createFragment(fragment.requireContext()), null)
                }
            }
            // No isOpen check here, so the planner is pushed on every call.
            NAVIGATE_TO_TOUR_PLANNER -> {
                // Show Tour Planner
                fragment.navigation().navigate(TourPlannerFragment.createInstance(), null)
            }
            EDIT_TOUR -> {
                // The snippet id is passed as the content id with Origin.EDIT_TOUR; a null snippet
                // or id means no navigation.
                snippet?.id?.let { contentId ->
                    fragment.navigation().navigate(
                        TourEditFragment.newInstance(
                            contentId,
                            TourEditFragment.Origin.EDIT_TOUR
                        ),
                        null
                    )
                }
            }
            EDIT_TRACK -> {
                // Same pattern as EDIT_TOUR, but the id opens the track editor with
                // Origin.EDIT_TRACK.
                snippet?.id?.let { trackId ->
                    fragment.navigation().navigate(
                        EditTrackFragment.newInstance(
                            trackId,
                            EditTrackFragment.Origin.EDIT_TRACK
                        ),
                        null
                    )
                }
            }
        }
    }
}
