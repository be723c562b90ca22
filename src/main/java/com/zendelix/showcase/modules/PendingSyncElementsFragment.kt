/*
 * Lists the objects that the community sync status reports as unsynced, leaving out the active
 * track recording. onCreateView shows the last complete sync time and wires a synchronize button
 * that requests a community sync and refreshes the view model. onActivityCreated removes any
 * earlier child list, shows a busy state and observes viewModel.startSync(). On a true result it
 * reveals the button and puts a SnippetListFragment with the collected ids into the container; any
 * other result shows an error state whose reload also refreshes the view model.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import com.zendelix.showcase.viewmodel.TrackTourSyncViewModel

class PendingSyncElementsFragment : NavigationRequest(), SnippetListFragment.ItemClickListener {

    companion object {
        @JvmStatic
        fun newInstance(): PendingSyncElementsFragment {
            val bundle = Bundle()
            // The title's string resource id travels in the arguments under module_title_id.
            bundle.putInt("module_title_id", R.string.sync_title_pending_elements)

            return PendingSyncElementsFragment().apply {
                this.arguments = bundle
            }
        }
    }

    private lateinit var trackingSettings: TrackRecorderSettings
    private lateinit var viewModel: TrackTourSyncViewModel

    private var synchronizeButton: Button? = null
    private var loadingState: LoadingStateView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackingSettings = TrackRecorderSettings(requireContext())

        viewModel = ViewModelProvider(this)[TrackTourSyncViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder =
            LayoutHolder.inflate(R.layout.fragment_pending_sync_elements_module, inflater, container)
        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        setToolbar(toolbar)

        val repositoryManager =
            RepositoryManager.instance(requireContext())
        val syncStatus =
            repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY)

        // Format timestamp
        val timestamp: String? = syncStatus.getLastCompleteSyncTimestamp()
        // If there is no last complete sync timestamp, the never string is shown in its place.
        var formattedTimestamp: String = if (timestamp != null) {
            val formatter = FormatterFactory
                .create(requireContext())
                .createLabels()
            formatter
                .fromNameAndSuffix(timestamp, "UTC")
                .formatWithFlags(17)
        } else {
            getString(R.string.never)
        }

        // Update UI
        val lastUpdatedText: TextView = holder.findView(R.id.text_last_updated)
        lastUpdatedText.text =
            FormattedText.ofResource(requireContext(), R.string.sync_last_update)
                .withValue(formattedTimestamp).text

        loadingState = holder.findView<LoadingStateView>(R.id.loading_state)
        // The button stays hidden until the sync observer reports success, and is hidden again on
        // failure.
        synchronizeButton =
            holder.findView<Button?>(R.id.button_synchronize)?.apply {
                visibility = View.GONE
            }
        synchronizeButton?.apply {
            setOnClickListener {
                // Requests a community sync and then reloads the sync state, which rebuilds the
                // list.
                RepositoryManager.instance(requireContext()).requestCommunitySync()
                viewModel.refresh()
            }
        }
        setFragmentContainer(holder.findView(R.id.fragment_container))
        return holder.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The busy state lasts until the first value from the sync observer.
        loadingState?.setState(LoadingStateView.LoadingState.BUSY)

        // Remove existing fragment
        childFragmentManager.findFragmentById(R.id.fragment_container)
            ?.also { fragment ->
                if (canExecuteTransaction(this)) {
                    // Removing the old list first keeps stale entries from showing under the busy
                    // state; the removal is skipped when canExecuteTransaction returns false.
                    childFragmentManager.beginTransaction()
                        .remove(fragment)
                        .commit()
                }
            }

        // The status object is fetched once, and the observer reads its unsynced ids each time a
        // value arrives.
        val syncStatus =
            RepositoryManager.instance(requireContext())
                .getSyncStatus(SyncAuthority.COMMUNITY)

        // Both false and null lead to the error branch.
        viewModel.startSync().observe(observerLifecycleOwner()) { synced ->
            if (synced == true) {
                synchronizeButton?.visibility = View.VISIBLE
                loadingState?.setState(LoadingStateView.LoadingState.IDLE)

                // Collect unsynced ids
                val allObjectIds =
                    syncStatus.getUnsyncedObjectIds().values
                        .fold(mutableListOf<String>()) { ids, objectIds ->
                            ids.addAll(objectIds)
                            // The accumulator itself is returned, so every group's ids end up in
                            // one list; an id present in two groups appears twice, for example [a,
                            // b] and [b] give [a, b, b].
                            ids
                        }

                // Exclude active track from list
                val activeId = trackingSettings.activeTrackId
                // MutableList.remove drops only the first equal entry, and an id that is not
                // present leaves the list unchanged.
                allObjectIds.remove(activeId)

                // The new list replaces whatever is in the container; if canExecuteTransaction is
                // false, the screen keeps its current content.
                if (canExecuteTransaction(this)) {
                    childFragmentManager.beginTransaction()
                        .replace(
                            R.id.fragment_container,
                            SnippetListFragment.newBuilder()
                                .setListIds(allObjectIds)
                                .build()
                        )
                        .commit()
                }
            } else {
                synchronizeButton?.visibility = View.GONE
                loadingState?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                // Reload refreshes the view model, which can send a new value to the startSync
                // observer above.
                loadingState?.setOnReloadClickListener { viewModel.refresh() }
            }
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Tapping a row opens that snippet through the shared navigation helper, the same way
        // AudioGuideFragment does.
        NavigationActions.openSnippetFromBuilder(fragment, snippet)
    }
}
