/*
 * Runs a GPX export or import behind a cancellable progress dialog, choosing the operation from
 * the GpxDialogType that the newInstance factories store in the arguments. Export reads an id, an
 * OoiType and an optional title, then calls GpxViewModel.exportGpx; on success it passes the file
 * to the ExportCallback listener. Import reads a Uri, then calls GpxViewModel.importGpx; on
 * success it navigates to TourEditFragment for the imported tour. Failures are mapped from the
 * repository's error enums to a toast or a route to the community area. In both paths the dialog
 * dismisses itself after the first observed result, so each instance performs one operation.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.viewmodel.GpxViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.modules.TourEditFragment
import java.io.File

class GpxDialogFragment : BaseDialogFragment() {

    /**
     * Receives the exported file. When it is null, a successful export shows nothing beyond the
     * dialog closing.
     */
    @BaseFragment.ChildListener
    private var listener: ExportCallback? = null

    enum class GpxDialogType {
        EXPORT, IMPORT
    }

    /**
     * Holds the progress message view. exportGpx and importGpx write their status text into it
     * through a safe call.
     */
    private var messageView: TextView? = null

    private lateinit var viewModel: GpxViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(GpxViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = layoutHolder.findView<TextView>(com.zendelix.skyline.R.id.message)
        return layoutHolder.containerView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The back button cancels the dialog, but taps outside it are ignored while the operation
        // runs.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every factory writes ARG_GPX_TYPE. A missing or foreign value makes the safe cast yield
        // null, and the fragment then throws rather than guessing an operation.
        val type = arguments?.getSerializable(ARG_GPX_TYPE) as? GpxDialogType
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods")
        when (type) {
            GpxDialogType.EXPORT -> exportGpx()
            GpxDialogType.IMPORT -> importGpx()
        }
    }

    /**
     * Reads the export arguments, shows the exporting message and observes the view model result.
     * A file means success and goes to the listener. Otherwise the error picks the reaction:
     * NOT_LOGGED_IN opens the community dialog, and NETWORK_ERROR shows the no-connection toast.
     * INVALID_FILE, UNSYNCED_CONTENT, UNKNOWN and a missing error all show the generic
     * export-failed toast.
     */
    private fun exportGpx() {
        val id = arguments?.getString(ARG_OOI_ID)
            ?: throw IllegalArgumentException("missing id: GPXDialogFragment should be created via one of the newInstance() methods")

        messageView?.setText(R.string.alert_gpx_is_being_exported)

        val type = arguments?.getSerializable(ARG_OOI_TYPE) as? OoiType
            ?: throw IllegalArgumentException("missing type: GPXDialogFragment should be created via one of the newInstance() methods")

        // The title can be null here, because the export factory stores ARG_OOI_TITLE only when it
        // was given a non-null title.
        viewModel.exportGpx(id, type, arguments?.getString(ARG_OOI_TITLE)).observe(
            lifecycleHolder,
            Observer { export ->
                val file = export?.file
                // A non-null file counts as success even if the export also carries an error.
                if (file != null) {
                    listener?.onExport(this, file)
                } else {
                    export?.error?.let {
                        when (it) {
                            ToursRepository.GPXExport.Error.NOT_LOGGED_IN -> {
                                // No toast is shown for this case; the community dialog is opened
                                // instead.
                                NavigationActions.showDialogCommunity(this)
                            }
                            ToursRepository.GPXExport.Error.INVALID_FILE -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.alert_gpx_export_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            ToursRepository.GPXExport.Error.UNSYNCED_CONTENT -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.alert_gpx_export_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            ToursRepository.GPXExport.Error.NETWORK_ERROR -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.no_server_connect,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            ToursRepository.GPXExport.Error.UNKNOWN -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.alert_gpx_export_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            else -> {
                                //NO-OP
                            }
                        }
                    } ?: run {
                        // The let result is Unit whenever an error was handled, so this branch
                        // runs only when the export or its error is null. An empty result still
                        // tells the user the export failed.
                        Toast.makeText(
                            requireContext(),
                            R.string.alert_gpx_export_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // The dialog is dismissed after success and after every failure alike.
                dismiss()
            }
        )
    }

    /**
     * Works like exportGpx, but for a Uri. On success, the imported tour's id opens
     * TourEditFragment with Origin.IMPORT. NOT_LOGGED_IN switches to the community section and
     * shows a toast, and INVALID_FILE and NETWORK_ERROR each get their own toast. UNKNOWN or a
     * missing error shows the generic import-failed toast.
     */
    private fun importGpx() {
        val uri = arguments?.getParcelable<Uri>(ARG_IMPORT_URI)
            ?: throw IllegalArgumentException("missing uri: GPXDialogFragment should be created via one of the newInstance() methods")

        messageView?.setText(R.string.alert_gpx_is_being_imported)
        viewModel.importGpx(uri).observe(
            lifecycleHolder,
            Observer { import ->
                val data = import?.data
                if (data != null) {
                    // Only data.id is passed to the editor. Unlike export, which reports through
                    // the listener, the result here is routed through the activity callback.
                    mainActivityCallback.navigate(
                        TourEditFragment.newInstance(data.id, TourEditFragment.Origin.IMPORT),
                        null
                    )
                } else {
                    import?.error?.let {
                        when (it) {
                            ToursRepository.GPXImport.Error.NOT_LOGGED_IN -> {
                                // Unlike export, which shows a community dialog, import switches
                                // the activity to the community section and also explains why with
                                // a toast.
                                mainActivityCallback.openSection("community")
                                Toast.makeText(
                                    requireContext(),
                                    R.string.community_not_logged_in,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            ToursRepository.GPXImport.Error.INVALID_FILE -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.error_file_not_loaded,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            ToursRepository.GPXImport.Error.NETWORK_ERROR -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.no_internet_connect,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            ToursRepository.GPXImport.Error.UNKNOWN -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.alert_gpx_import_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            else -> {
                                //NO-OP
                            }
                        }
                    } ?: run {
                        // Reached only when the import or its error is null, because every handled
                        // error branch yields Unit rather than null.
                        Toast.makeText(
                            requireContext(),
                            R.string.alert_gpx_import_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // The dialog closes after the first result, whether the import succeeded or
                // failed.
                dismiss()
            }
        )
    }

    /**
     * Implemented by the listener that receives the exported GPX file. onExport also gets the
     * dialog instance, which is dismissed right after the call returns.
     */
    interface ExportCallback {
        fun onExport(dialog: GpxDialogFragment, file: File)
    }

    companion object {

        private const val ARG_GPX_TYPE = "argument_type"
        private const val ARG_IMPORT_URI = "argument_uri"
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_OOI_TYPE = "ooi_type"
        private const val ARG_OOI_TITLE = "ooi_title"

        /**
         * The import factory stores only the Uri and the IMPORT type, so exportGpx's arguments are
         * never present on this path.
         */
        @JvmStatic
        fun newInstance(uri: Uri): GpxDialogFragment {
            val args = Bundle()
            args.putParcelable(ARG_IMPORT_URI, uri)
            args.putSerializable(ARG_GPX_TYPE, GpxDialogType.IMPORT)
            val fragment = GpxDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * This overload copies the id, type and title out of an OoiDetailed and delegates to the
         * export factory.
         */
        @JvmStatic
        fun newInstance(ooiDetailed: OoiDetailed): GpxDialogFragment {
            return newInstance(
                ooiDetailed.id,
                ooiDetailed.type,
                ooiDetailed.title
            )
        }

        /**
         * The export factory omits the title key for a null title and tags the arguments with
         * EXPORT so onActivityCreated routes to exportGpx.
         */
        @JvmStatic
        fun newInstance(id: String, type: OoiType, title: String?): GpxDialogFragment {
            val args = Bundle()
            args.putString(ARG_OOI_ID, id)
            args.putSerializable(ARG_OOI_TYPE, type)
            title?.let {
                args.putString(ARG_OOI_TITLE, it)
            }
            args.putSerializable(ARG_GPX_TYPE, GpxDialogType.EXPORT)
            val fragment = GpxDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
