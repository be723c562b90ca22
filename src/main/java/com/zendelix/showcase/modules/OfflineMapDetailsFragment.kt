/*
 * Shows the details of one saved offline map area and offers actions on it: open it, download or
 * update it, remove the copy on the device, or delete it from the account. newInstance packs the
 * arguments, and onCreate hands them to the view model. onCreateView looks up the widgets, and
 * onActivityCreated observes the view model's load state and its snippet/data pair, rebinding
 * every text and listener through bindSnippet on each emission. Download progress arrives through
 * a local broadcast receiver that is registered only between onResume and onPause. That receiver
 * drives a shared progress snackbar and whether the delete-from-account button is enabled.
 * Confirmation dialogs are told apart by their tag when onClick2 receives the pressed button.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Priority
import com.zendelix.format.FormattedText
import com.google.android.material.snackbar.Snackbar
import com.zendelix.formatting.AreaFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.formatting.UnitFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.geocode.LocationRequests
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MapSnapshotBitmapLoader
import com.zendelix.showcase.viewmodel.OfflineMapSnippetViewModel
import com.zendelix.showcase.viewmodel.OfflineMapSnippetViewModel.LoadState
import com.zendelix.showcase.geo.BoundsConverter
import com.zendelix.showcase.content.gallery.ImageLoader
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.SnackbarUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.DownloadReceiver
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.offline.OfflineMapManager

/**
 * A [Fragment] for showing details of an offline map.
 *
 */
class OfflineMapDetailsFragment : NavigationRequest(), AlertDialogFragment.OnButtonClickListener {

    companion object {

        /**
         * Builds the fragment with an arguments bundle holding the snippet title, the toolbar menu
         * id and the snippet itself under fixed keys; onCreate passes this whole bundle to
         * viewModel.loadFromBundle.
         */
        fun newInstance(snippet: OtherSnippet, toolbarMenuId: Int): OfflineMapDetailsFragment {
            return OfflineMapDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString("module_title", snippet.title)
                    putInt("module_toolbar_menu_id", toolbarMenuId)
                    BundleUtils.put(this, "ooi_snippet", snippet as OoiSnippet)
                }
            }
        }
    }

    /**
     * Obtained through ViewModelProvider(this), so it is scoped to this fragment and outlives
     * configuration changes, keeping the load state and the snippet data.
     */
    private lateinit var viewModel: OfflineMapSnippetViewModel

    private lateinit var labels: Labels
    private lateinit var unitFormatter: UnitFormatter


    private lateinit var areaFormatter: AreaFormatter

    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so download
     * events are only received while the fragment is resumed.
     */
    private var downloadStateReceiver: BroadcastReceiver? = null

    // Snackbar showing the download progress
    private var snackbar: Snackbar? = null

    // UI widgets
    private var scrollContainer: ViewGroup? = null
    /**
     * Every widget field is nullable because onCreateView casts each lookup with as T?; a missing
     * view leaves the field null, and the later ?. calls then skip that widget.
     */
    private var loadingStateView: LoadingStateView? = null

    // Header
    private var mapPreviewImage: ImageView? = null
    private var titleText: TextView? = null
    private var estimatedSizeText: TextView? = null
    private var areaText: TextView? = null
    private var mapNameText: TextView? = null
    private var lastUpdatedText: TextView? = null

    // Actions
    private var openButton: SelectionButton? = null
    private var reloadDataButton: SelectionButton? = null
    private var removeFromDeviceButton: SelectionButton? = null
    private var deleteFromAccountButton: SelectionButton? = null

    /**
     * Performs [Fragment] initialization and creates the view model, the formatters and the download state receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(OfflineMapSnippetViewModel::class.java)
        // If the arguments cannot be loaded, a toast is shown and navigation goes back, but the
        // rest of onCreate still runs, so the formatters and the receiver exist either way.
        try {
            viewModel.loadFromBundle(arguments)
        } catch (ex: IllegalArgumentException) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_SHORT)
                .show()
            navigator().goBack()
        }

        // The three lateinit formatters must be set here, before bindSnippet uses them for the
        // area and last-updated texts.
        val formatter = FormatterFactory.create(requireContext())
        labels = formatter.createLabels()
        unitFormatter = formatter.createScalarFormatter()
        areaFormatter = formatter.createAreaFormatter()

        downloadStateReceiver = object : DownloadReceiver() {
            override fun onDownloadProgress(downloadState: DownloadState) {
                // Only progress for the map shown here shows the snackbar, and deleting from the
                // account stays disabled while that download runs.
                if (downloadState.offlineMapId == viewModel.mapSnippetId) {
                    showSaveProgressSnackbar()
                    deleteFromAccountButton?.isEnabled = false
                }
            }

            override fun onDownloadCancelled(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.isEnabled = true
            }

            override fun onDownloadFailed(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.isEnabled = true
            }

            // Only a success for this map is forwarded to the view model, which can then publish
            // updated snippet data that rebinds the screen.
            override fun onDownloadSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.isEnabled = true

                if (downloadState.offlineMapId == viewModel.mapSnippetId) {
                    viewModel.onDownloadStateChanged(downloadState)
                }
            }
        }
    }

    /**
     * Inflates the fragment layout, initializes UI widgets and returns the created view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder
            .inflate(R.layout.fragment_offline_map_details_module, inflater, container)

        // This cast is non-null, unlike the other lookups, so a layout without a toolbar throws
        // here.
        val toolbar = layoutHolder.find(R.id.toolbar) as Toolbar
        setToolbar(toolbar)

        scrollContainer = layoutHolder.find(R.id.scroll_container) as ViewGroup?

        loadingStateView = layoutHolder.find(R.id.loading_state) as LoadingStateView?
        loadingStateView?.setState(LoadingState.IDLE)

        // Header and action views are stored in fields so that bindSnippet, the receiver and the
        // snackbar code can reach them after inflation.
        mapPreviewImage = layoutHolder.find(R.id.image_map_preview) as ImageView?
        titleText = layoutHolder.find(R.id.text_map_title) as TextView?
        estimatedSizeText = layoutHolder.find(R.id.text_estimated_size) as TextView?
        areaText = layoutHolder.find(R.id.text_area) as TextView?
        mapNameText = layoutHolder.find(R.id.text_map_name) as TextView?
        lastUpdatedText = layoutHolder.find(R.id.text_last_updated) as TextView?

        openButton = layoutHolder.find(R.id.button_open) as SelectionButton?
        reloadDataButton = layoutHolder.find(R.id.button_reload_data) as SelectionButton?
        removeFromDeviceButton = layoutHolder.find(R.id.button_remove_from_device) as SelectionButton?
        deleteFromAccountButton = layoutHolder.find(R.id.button_delete_from_account) as SelectionButton?

        setupContentView(layoutHolder.root)
        return layoutHolder.root
    }

    /**
     * Observes changes from the view model.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // IDLE or a null state shows the content; BUSY hides the scroll container behind the
        // loading view; DELETED leaves the screen; any other state changes nothing.
        viewModel.state.observe(viewLifecycleOwner) { loadState->
            when (loadState) {
                LoadState.IDLE, null -> {
                    loadingStateView?.setState(LoadingState.IDLE)
                    scrollContainer?.visibility = View.VISIBLE
                }

                LoadState.BUSY -> {
                    loadingStateView?.setState(LoadingState.BUSY)
                    scrollContainer?.visibility = View.GONE
                }

                LoadState.DELETED -> navigator().goBack()

                else -> {
                    // Do nothing
                }
            }
        }

        // Null emissions are skipped; each non-null pair rebinds everything, and because listeners
        // are assigned rather than added, a repeated emission replaces the old handlers.
        viewModel.snippetAndData.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer

            val (snippet, data) = it

            bindSnippet(snippet, data)
        })
    }

    /**
     * Binds the offline map snippet and its data to the header views and the action buttons.
     */
    private fun bindSnippet(snippet: OtherSnippet, data: OfflineMapSnippetData) {
        // -- Header

        mapPreviewImage?.let {
            // The preview is sized from ImageLoader.getImageSizes before any image loads, so the
            // header keeps its space even when no image URI can be built.
            val lp = it.layoutParams
            val (width, height) = ImageLoader.getImageSizes(requireContext())
            lp.width = width
            lp.height = height
            it.layoutParams = lp

            // Show preview image from loaded offline map
            val offlineMap = data.offlineMap
            // A URI exists only when the data holds an offline map and the loader returns one;
            // otherwise no Glide request is made.
            val uri = offlineMap?.let { MapSnapshotBitmapLoader.buildOfflineMapUri(requireContext(), it) }
            if (uri != null){
                OAGlide
                    .with(this)
                    .load(PluggableBitmapData.builder().uri(uri.toString()).build())
                    .priority(Priority.LOW)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(it)
            }

            // Tapping the preview does the same as the open button.
            it.setOnClickListener {
                // Show map
                openMap(snippet, data)
            }
        }

        setTitle(snippet.title)

        titleText?.text = snippet.title

        estimatedSizeText?.let { view ->
            // The size on the device is the downloaded size of the map's offline region.
            data.localOfflineMapId?.let { regionId ->
                OfflineMapManager.regionSize(requireContext(), regionId) { bytes ->
                    val text = FormattedText
                        .of(view.context, R.string.estimated_size_with_placeholder)
                        .withValue(android.text.format.Formatter.formatShortFileSize(view.context, bytes))
                    view.text = text.text
                }
            }
        }
        // Visibility depends only on whether a local copy id exists, independent of when the
        // regionSize callback sets the text.
        estimatedSizeText?.visibility = if (data.localOfflineMapId != null) View.VISIBLE else View.GONE

        // Without a bounding box the area falls back to 0.0, so the area line still shows a
        // formatted zero instead of being hidden.
        val area = if (snippet.bbox != null) {
            LocationRequests.computeArea(BoundsConverter.toRegion(BoundsConverter.toLatLngBounds(snippet.bbox)))
        } else {
            0.0
        }
        areaText?.let {
            // computeArea gives square metres; the formatter converts them to square kilometres
            // (2,500,000 m² is 2.5 km²) or square miles.
            val valueText = areaFormatter.fromArea(area).format()
            val text = FormattedText
                .of(requireContext(), R.string.area_with_placeholder)
                .withValue(valueText)
            it.text = text.text
        }

        mapNameText?.let {
            var text = FormattedText
                .of(requireContext(), R.string.map_with_placeholder)
            // The name of the map the area was saved from; "-" when the configuration has none.
            text = text.withValue(data.offlineMap?.mapConfig?.name
                ?: "-")
            it.text = text.text
        }

        // Numeric date with year and time
        val lastUpdated = labels.fromNameAndSuffix(data.offlineMap?.meta?.timestamp
            ?.lastModifiedAt).getLabel(131093)
        // When the map, its meta or its timestamp is missing, null is what reaches the label
        // builder above.
        lastUpdatedText?.let {
            it.text = FormattedText.of(requireContext(), R.string.last_modified_with_placeholder)
                .withValue(lastUpdated).text
        }

        // -- Actions

        openButton?.text = getString(if (data.offlineMap?.relatedObject != null) R.string.viewDetails else R.string.map_open)
        // The button label reads view details when the map has a related object and open map
        // otherwise; openMap chooses between the same two cases.
        openButton?.setOnClickListener {
            // Show map
            openMap(snippet, data)
        }

        // The label reads update when a local copy exists and download when it does not; the
        // button itself is always made visible.
        reloadDataButton?.text = getString(if (data.localOfflineMapId != null) R.string.update_map_data else R.string.download)

        reloadDataButton?.visibility = View.VISIBLE
        reloadDataButton?.setOnClickListener {
            // Without a network connection nothing is removed or started; only a toast is shown,
            // 80 dp above the bottom edge.
            if (ConnectivityUtils.isNetworkAvailable(context)) {
                // The snackbar and the disabled delete button are shown at once, before the first
                // progress broadcast arrives.
                deleteFromAccountButton?.isEnabled = false

                showSaveProgressSnackbar()

                // Delete offline map from device
                viewModel.removeLocalCopy()

                // offline_map_id is always set. ooi_id is added when the related object has an id.
                // Only when that id is null does the run block add lat_lng_bounds from the
                // bounding boxes, because putString returns Unit, which is non-null. With neither,
                // only the id is sent.
                val args = Bundle().apply {
                    // Put data to enable refreshing offline map
                    putString("offline_map_id", snippet.id)

                    // Can be a predefined or a map bounds offline map
                    data.offlineMap?.relatedObject?.id?.let {
                        putString("ooi_id", it)
                    } ?: run {
                        data.offlineMap?.boundingBoxes?.let { boxes ->
                            putParcelable("lat_lng_bounds", BoundsConverter.boundsOf(boxes))
                        }
                    }
                }

                // The service gets the args as extras, and the downloads screen is opened right
                // after it starts.
                val intent = Intent(activity as Context, SaveOfflineService::class.java)
                intent.putExtras(args)
                requireActivity().startService(intent)

                startActivity(IntentFactory.createDownloadsIntent(context))
            } else {
                val toast = Toast.makeText(context, R.string.no_internet_connect,
                    Toast.LENGTH_SHORT)
                toast.setGravity(
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                    0, DisplayUtils.dpToPxInt(requireContext(), 80f)
                )
                toast.show()
            }
        }

        // The button is shown only when a local copy id exists; a click while it is disabled is
        // ignored. Otherwise a confirmation dialog opens, and its tag is matched in onClick2.
        removeFromDeviceButton?.let {
            it.visibility = if (data.localOfflineMapId != null) View.VISIBLE else View.GONE
            it.setOnClickListener { view ->
                if (!view.isEnabled)
                    return@setOnClickListener

                val dialog = AlertDialogFragment.builder()
                    .message(resources.getString(R.string.remove_confirm_downloadedcontent))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .cancelable(true)
                    .cancelableOnTouchOutside(true)
                    .build()

                showDialog(dialog, "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE")
            }
        }

        // Always visible here; the receiver callbacks and the reload click enable or disable it.
        // Confirming in the tagged dialog leads to viewModel.deleteOfflineMap.
        deleteFromAccountButton?.setOnClickListener {
            val dialog = AlertDialogFragment.builder()
                .message(resources.getString(R.string.delete_confirm_downloadedcontent))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build()

            showDialog(dialog, "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT")
        }
    }

    /**
     * Opens the related OOI or, for map bounds offline maps, shows the offline map area on a map.
     */
    private fun openMap(snippet: OtherSnippet, data: OfflineMapSnippetData) {
        // With a related object id, the OOI detail module opens with that object's type. Otherwise
        // a map is started only if both the snippet bbox and the map configuration exist; if
        // either is missing, nothing happens.
        data.offlineMap?.relatedObject?.id?.let {
            // Predefined map bounds
            val type = data.offlineMap?.relatedObject?.type

            navigator().openModule(ContentRequests.ooiDetail(it, type), null)
        } ?: run {
            // Map bounds

            snippet.bbox?.let { bbox ->
                data.offlineMap?.mapConfig?.let { config ->
                    startActivity(
                        IntentFactory.createMapIntent(requireContext(), BoundsConverter.toLatLngBounds(bbox),
                            config.name, config.style
                        )
                    )
                }
            }
        }
    }

    /**
     * Shows a progress [Snackbar].
     */
    private fun showSaveProgressSnackbar() {
        // With no view, for example after onDestroyView, no snackbar is made; an already visible
        // one is reused, so repeated progress events never stack snackbars.
        val view = view ?: return

        if (snackbar?.isShown == true)
            return

        // The snackbar is indefinite, so it stays until a receiver callback or onResume dismisses
        // it; its action opens the downloads screen.
        snackbar = Snackbar
            .make(view, FormattedText.of(requireContext(), R.string.map_save_offline_in_progress).text, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.details) {
                startActivity(IntentFactory.createDownloadsIntent(requireContext()))
            }
        snackbar?.let { SnackbarUtils.setColors(it, R.color.oa_white, R.color.oa_white) }
        snackbar?.show()
    }

    // --

    /**
     * Registers the local broadcast receiver and requests progress broadcasts while a map download is running.
     */
    override fun onResume() {
        super.onResume()

        // Registering on resume is paired with unregistering in onPause, so broadcasts sent while
        // paused are missed.
        downloadStateReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(it, DownloadReceiver.intentFilter())
        }

        // If the service is still running, it is asked to broadcast its progress, so the receiver
        // can show the snackbar again. If not, any snackbar left from before the pause is
        // dismissed.
        if (SaveOfflineService.isRunning()) {
            val intent = Intent(requireContext(), SaveOfflineService::class.java)
                .putExtra("broadcast_progress", true)

            requireContext().startService(intent)
        } else {
            snackbar?.dismiss()
        }
    }

    /**
     * Unregisters the local broadcast receiver.
     */
    override fun onPause() {
        super.onPause()

        // Uses the same receiver instance that onResume registered.
        downloadStateReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    // --

    /**
     * Handles click events from [AlertDialogFragment].
     */
    override fun onClick2(fragment: AlertDialogFragment, which: Int) {
        // Dialogs are matched by the tag given to showDialog, and only the positive button
        // triggers the view model call.
        when (fragment.tag) {
            "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    viewModel.removeLocalCopy()
                }
            }
            "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    viewModel.deleteOfflineMap()
                }
            }
            "TAG_RENAME_MAP" -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The title is updated only when the dialog returns non-null input text.
                    fragment.inputText?.let {
                        // Update local data with the new name
                        viewModel.updateTitle(it)
                    }
                }
            }
        }
    }
}
