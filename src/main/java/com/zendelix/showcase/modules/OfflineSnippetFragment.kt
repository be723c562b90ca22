/*
 * Lists saved offline content, either saved objects or offline maps depending on the download type
 * given to the factory, and shows progress of background saving. The factory builds list arguments
 * for one of the two types and stores the type in the bundle, which onCreate reads back. While the
 * fragment is resumed, a local broadcast receiver turns progress events for the matching type into
 * an indefinite snackbar, and any success, cancellation or failure dismisses it. onResume restarts
 * a running save service with a progress flag so the snackbar can reappear after the fragment
 * comes back.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.offline.DownloadReceiver
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineMapDownloadTask
import com.zendelix.showcase.offline.SaveOfflineService

class OfflineSnippetFragment
    :
    MapListModuleFragment(),
    SnippetListFragment.SnippetClickPolicy,
    SnippetListFragment.ItemClickListener {

    // Read from the arguments in onCreate; it filters progress broadcasts and decides whether
    // computeBoundingBox returns a box.
    private var offlineType: OfflineMapDownloadTask.DownloadType? = null

    private var snackbar: Snackbar? = null
    // Created once in onCreate, but registered only between onResume and onPause.
    private var downloadReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one written by newInstance; a missing or non-matching value
        // leaves the type null.
        offlineType = arguments?.getSerializable("offline_type") as? OfflineMapDownloadTask.DownloadType

        downloadReceiver = object : DownloadReceiver() {
            override fun onDownloadProgress(downloadState: DownloadState) {
                // Only progress for this fragment's own type shows the snackbar, so the map list
                // ignores progress from saving objects and the reverse.
                if (downloadState.type == offlineType) {
                    showProgressSnackbar()
                }
            }

            override fun onDownloadSuccess(downloadState: DownloadState) {
                // Unlike progress, the end events do not check the type, so any finished download
                // hides the snackbar.
                snackbar?.dismiss()
            }

            override fun onDownloadCancelled(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadFailed(downloadState: DownloadState) {
                snackbar?.dismiss()
            }
        }
    }

    // Shows an indefinite "saving offline" snackbar unless one is already shown
    private fun showProgressSnackbar() {
        // Without a view, as before onCreateView or after the view is destroyed, progress is
        // ignored.
        view?.let { view ->
            if (snackbar?.isShown == true) {
                return
            }

            snackbar = Snackbar.make(
                view,
                FormattedText.createResource(requireContext(), R.string.map_save_offline_in_progress).text,
                Snackbar.LENGTH_INDEFINITE,
            )
                .setAction(
                    R.string.details,
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            startActivity(IntentFactory.createDetailsIntent(requireContext()))
                        }
                    },
                )

            // The same color resource is passed for both color arguments.
            DeviceUtils.applySnackbarColors(
                snackbar,
                R.color.oa_white,
                R.color.oa_white,
            )

            snackbar?.show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Broadcasts sent while paused are not received, which is why the service check below runs
        // on every resume.
        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(it, DownloadReceiver.intentFilter())
        }

        // If a save is still running, the service is started again with the broadcast_progress
        // extra set to true, so progress events can bring back the snackbar.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(
                    requireContext(),
                    SaveOfflineService::class.java,
                ).putExtra(
                    "broadcast_progress",
                    true,
                ),
            )
        } else {
            // With no save running, any snackbar left from before the pause is out of date.
            snackbar?.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()

        // Paired with the registration in onResume; unregistering here keeps the receiver from
        // touching the view while paused.
        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(it)
        }
    }

    override fun computeBoundingBox(pagerData: LoadResult<OoiSnippet>): BoundingBox? {
        // Only the saved-object list asks the parent for a bounding box; the offline map list
        // returns null.
        return if (offlineType == OfflineMapDownloadTask.DownloadType.OOI) {
            super.computeBoundingBox(pagerData)
        } else {
            null
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, item: OoiSnippet) {
        NavigationActions.openSnippetFromBuilder(fragment, item)
    }

    // An offline map entry opens only when its map is on this device (OfflineMapSnippetData with
    // a local map id); saved objects always open.
    override fun allowClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        return when (item) {
            is OtherSnippet -> (item.data as? OfflineMapSnippetData)?.localOfflineMapId != null
            else -> true
        }
    }

    // Long clicks are allowed for every item, including maps that cannot be opened by a normal
    // click.
    override fun allowLongClick(fragment: SnippetListFragment, item: OoiSnippet) = true

    companion object OfflineFragmentFactory {

        @JvmStatic
        fun newInstance(context: Context, type: OfflineMapDownloadTask.DownloadType): OfflineSnippetFragment {
            // The two list setups differ in action menu (delete menu for objects, none for maps),
            // data source flags and empty-list message; both use one LIST navigation item.
            val arguments = when (type) {
                OfflineMapDownloadTask.DownloadType.OOI -> {
                    val snippetBuilder = SnippetListFragment.newBuilder()
                        .setActionMenus(R.menu.delete_menu)
                        .setSwipeToRefresh(false)
                        .setDataSourceFlags(true, false)
                        .setEmptyViewConfiguration(
                            EmptyViewConfig.builder()
                                .setIconResource(R.drawable.tours_empty)
                                .setMessage(context.getString(R.string.tours_no_content))
                                .build()
                        )
                    buildArguments(context.getString(R.string.offline_content), false, 0, arrayOf(MapListModuleFragment.NavigationItem.LIST), snippetBuilder)
                }
                OfflineMapDownloadTask.DownloadType.MAP -> {
                    val snippetBuilder = SnippetListFragment.newBuilder()
                        .setActionMenus()
                        .setSwipeToRefresh(false)
                        .setDataSourceFlags(false, true)
                        .setEmptyViewConfiguration(
                            EmptyViewConfig.builder()
                                .setIconResource(R.drawable.tours_empty)
                                .setMessage(context.getString(R.string.message_no_offline_maps_yet))
                                .build()
                        )
                    buildArguments(context.getString(R.string.offline_maps), false, 0, arrayOf(MapListModuleFragment.NavigationItem.LIST), snippetBuilder)
                }
            }
            // Added after buildArguments so the type is stored in the same bundle the fragment
            // keeps, where onCreate reads it.
            arguments.putSerializable("offline_type", type)

            return OfflineSnippetFragment().apply {
                this.arguments = arguments
            }
        }

    }

}
