/*
 * Lets the user edit a signpost's pole, mounting, footing and reachability choices and its pole
 * diameter and length. newInstance puts the facility's current values into the arguments, and
 * onCreateView shows them as button subtexts. A part button loads its options from the view model
 * into a single-choice dialog, and a dimension button opens a numeric input dialog. onClick sends
 * each dialog result to handlePartSelection first and then to handleDimensionInput, which update
 * the button, notify the listener and record the choice in selectionCache. The enum constant names
 * serve as argument keys, button-map keys, dialog tags and cache keys all at once.
 */
package com.zendelix.showcase.content.details

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.format.FormattedText
import com.zendelix.formatting.DistanceFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.math.Units
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.viewmodel.PlatformDataViewModel
import com.zendelix.units.UnitSystem
import kotlin.math.roundToInt

class EditSignpostFragment :
    NavigationRequest(),
    AlertDialogFragment.OnButtonClickListener {

    /**
     * The constant names are used as keys in the arguments, the saved state and the dialog tags,
     * so renaming a constant changes those keys.
     */
    enum class PoleFootingPart {
        POLE,
        MOUNTING,
        FOOTING,
        REACHABILITY
        ;

        companion object {
            /**
             * Returns null for a null or unmatched name; a dialog tagged "DIAMETER" gives null
             * here, so onClick passes it on to the dimension handler.
             */
            fun findByName(name: String?): PoleFootingPart? {
                return PoleFootingPart.values().firstOrNull { it.name == name }
            }
        }
    }

    /**
     * Matched by name the same way as PoleFootingPart, and its names are the dialog tags for the
     * numeric input dialogs.
     */
    enum class PoleDimension {
        DIAMETER,
        LENGTH;

        companion object {
            fun findByName(name: String?): PoleDimension? {
                return PoleDimension.values().firstOrNull { it.name == name }
            }
        }
    }

    /**
     * onDimensionChanged receives the rounded whole number, already converted from inches when
     * imperial, or null when the input was not a number.
     */
    interface Listener {
        fun onPartSelected(part: PoleFootingPart, poleFooting: PlatformDataObject?)
        fun onDimensionChanged(dimension: PoleDimension, value: Int?)
    }

    /**
     * It is only called through safe calls, so results are simply not reported while it is null.
     */
    @BaseFragment.ChildListener
    private var listener: Listener? = null

    private lateinit var viewModel: PlatformDataViewModel

    /**
     * Holds only the progress dialog that showProgress creates; the option and input dialogs are
     * not kept here.
     */
    private var dialog: AlertDialogFragment? = null

    private lateinit var lengthFormatter: DistanceFormatter

    private lateinit var poleUnit: String
    /**
     * Set once in onCreate; it chooses the keyboard input type and whether typed values are
     * converted from inches.
     */
    private var imperial: Boolean = false

    /**
     * Keyed by enum name, so a dialog's tag finds the button whose subtext must change.
     */
    private val buttons: MutableMap<String?, SelectionButton?> = mutableMapOf()

    /**
     * Maps a part name to the last chosen index. It is restored from saved state in onCreateView
     * and saved in onSaveInstanceState, and it takes priority over the arguments when a dialog's
     * preselection is chosen.
     */
    private var selectionCache: Bundle = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the option lists and their cache live as long as this
        // fragment.
        viewModel = ViewModelProvider(this)[PlatformDataViewModel::class.java]

        val context = requireContext()

        val formatterFactory = FormatterFactory.create(context)

        lengthFormatter = formatterFactory.createDistanceFormatter()
        // The unit label is inserted into the diameter and length button texts.
        poleUnit = formatterFactory.createDistanceFormatter().formatUnitLabel()
        imperial = formatterFactory.unitSystem === UnitSystem.IMPERIAL
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_facility_signpost_module, inflater, container)

        initToolbar(layout.findView<Toolbar>(R.id.toolbar))

        // Each part button passes its own LiveData source to showOptions and registers itself
        // under the part's name.
        layout.findView<SelectionButton>(R.id.btn_pole)?.apply {
            setOnClickListener { showOptions(PoleFootingPart.POLE, viewModel.getPoles()) }
            buttons[PoleFootingPart.POLE.name] = this
        }

        layout.findView<SelectionButton>(R.id.btn_mounting)?.apply {
            setOnClickListener { showOptions(PoleFootingPart.MOUNTING, viewModel.getMountings()) }
            buttons[PoleFootingPart.MOUNTING.name] = this
        }

        layout.findView<SelectionButton>(R.id.btn_footing)?.apply {
            setOnClickListener { showOptions(PoleFootingPart.FOOTING, viewModel.getFootings()) }
            buttons[PoleFootingPart.FOOTING.name] = this
        }

        layout.findView<SelectionButton>(R.id.btn_reachability)?.run {
            setOnClickListener { showOptions(PoleFootingPart.REACHABILITY, viewModel.getReachabilities()) }
            buttons[PoleFootingPart.REACHABILITY.name] = this
        }

        // The labelled run makes this@button refer to the button when it is stored in the map.
        layout.findView<SelectionButton>(R.id.btn_diameter)?.run button@{
            val text = FormattedText.of(requireContext(), R.string.diameter_unit)
                .withUnit(poleUnit).text

            // The same label text is set on the button and passed to the dialog builder as its
            // input text.
            this.text = text
            setOnClickListener {
                showIfAbsent(
                    AlertDialogFragment.newBuilder()
                        .setCancelableOnTouchOutside(true)
                        .setInputText(text)
                        .setTextInputType(InputType.TYPE_CLASS_NUMBER or if (imperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED)
                        .setPositiveButton(getString(R.string.assume))
                        .setNegativeButton(getString(R.string.cancel))
                        .build(),
                    PoleDimension.DIAMETER.name
                )
            }
            buttons[PoleDimension.DIAMETER.name] = this@button
        }

        layout.findView<SelectionButton>(R.id.btn_length)?.run button@{
            val text = FormattedText.of(requireContext(), R.string.polelength_unit)
                .withUnit(poleUnit).text

            this.text = text
            setOnClickListener {
                showIfAbsent(
                    AlertDialogFragment.newBuilder()
                        .setCancelableOnTouchOutside(true)
                        .setInputText(text)
                        .setTextInputType(InputType.TYPE_CLASS_NUMBER or if (imperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED)
                        .setPositiveButton(getString(R.string.assume))
                        .setNegativeButton(getString(R.string.cancel))
                        .build(),
                    PoleDimension.LENGTH.name
                )
            }
            buttons[PoleDimension.LENGTH.name] = this@button
        }

        // Sets the initial subtexts from the arguments. Dimensions of 0 or less are skipped
        // because newInstance stores 0 when a value is missing, so a diameter of 0 leaves the
        // subtext unset.
        arguments?.let { bundle ->
            layout.findView<SelectionButton>(R.id.btn_pole)?.run {
                subText = BundleUtils.getPlatformDataObject(bundle, PoleFootingPart.POLE.name)?.title
            }

            layout.findView<SelectionButton>(R.id.btn_mounting)?.run {
                subText = BundleUtils.getPlatformDataObject(bundle, PoleFootingPart.MOUNTING.name)?.title
            }

            layout.findView<SelectionButton>(R.id.btn_footing)?.run {
                subText = BundleUtils.getPlatformDataObject(bundle, PoleFootingPart.FOOTING.name)?.title
            }

            layout.findView<SelectionButton>(R.id.btn_reachability)?.run {
                subText = BundleUtils.getPlatformDataObject(bundle, PoleFootingPart.REACHABILITY.name)?.title
            }

            layout.findView<SelectionButton>(R.id.btn_diameter)?.let { button ->
                bundle.getInt(PoleDimension.DIAMETER.name)
                    .takeIf { it > 0 }?.let { diameter ->
                        button.subText = lengthFormatter.formatRainfall(diameter)
                    }
            }
            layout.findView<SelectionButton>(R.id.btn_length)?.let { button ->
                bundle.getInt(PoleDimension.LENGTH.name)
                    .takeIf { it > 0 }?.let { length ->
                        button.subText = lengthFormatter.formatRainfall(length)
                    }
            }
        }

        // With no saved state the current empty bundle is kept.
        selectionCache = savedInstanceState?.getBundle(BUNDLE_LOCAL_SELECTION_CACHE) ?: selectionCache

        val view = layout.containerView
        markViewReady(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses any progress dialog that is still open so that it does not outlive the view.
        showProgress(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(BUNDLE_LOCAL_SELECTION_CACHE, selectionCache)
    }

    /**
     * The old dialog is always dismissed first, so repeated calls never stack progress dialogs.
     * With false, only the dismissal happens, and the field still holds the dismissed dialog.
     */
    private fun showProgress(show: Boolean) {
        dialog?.dismissAllowingStateLoss()
        if (show) {
            dialog = AlertDialogFragment.newBuilder()
                .setCancelable(true)
                .build()
            dialog?.let { showIfAbsent(it, null) }
        }
    }

    /**
     * Shows progress and then waits for a single emission from data before building the choice
     * dialog tagged with part.name.
     */
    private fun showOptions(part: PoleFootingPart, data: LiveData<out List<PlatformDataObject>?>) {
        showProgress(true)

        // Tied to the view lifecycle, so the callback is not delivered after the view is gone.
        data.observeOnce(safeViewLifecycleOwner) { list ->
            showProgress(false)
            // A null list is treated as a failed load: the view model cache is cleared and a short
            // message is shown instead of a dialog.
            if (list == null) {
                viewModel.clearCache()
                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                // index 0 stands for "not specified"
                val items = list.map { it.title }
                    .toMutableList().apply { add(0, getString(R.string.notSpecified)) }

                // Runs parallel to items, so tags[i] is the id of items[i], and the placeholder at
                // index 0 has no id.
                val tags = list.map { it.id }
                    .toMutableList<String?>().apply { add(0, null) }

                val selected = arguments?.let { bundle -> BundleUtils.getPlatformDataObject(bundle, part.name) }

                // Preselection order is cache index, then argument id, then 0. For example, an
                // argument object at list position 2 is found at index 3 because of the
                // placeholder; an id not in the list gives -1, which falls back to 0 below.
                val selectedIndex = when {
                    selectionCache.containsKey(part.name) -> {
                        selectionCache.getInt(part.name, 0)
                    }
                    selected != null -> {
                        tags.indexOf(selected.id)
                    }
                    else -> {
                        0
                    }
                }

                showIfAbsent(
                    AlertDialogFragment.newBuilder()
                        .setItems(items, if (selectedIndex != -1) selectedIndex else 0)
                        .setPositiveButton(getString(R.string.ok))
                        .setAutoDismissOnSingleChoice(true)
                        .setTags(tags.map { it.orEmpty() })
                        .build(),
                    part.name
                )
            }
        }
    }

    /**
     * Returns true only when the tag names a part, both lists exist with equal size and which is a
     * valid index. Otherwise onClick goes on to the dimension handler.
     */
    private fun handlePartSelection(alert: AlertDialogFragment, which: Int): Boolean {
        val tag = alert.tag
        val part = PoleFootingPart.findByName(tag)
        if (part != null) {
            val tags = alert.dialogTags
            if (tags != null) {
                val items = alert.dialogItems
                if (items != null && tags.size == items.size && which >= 0 && which < items.size) {
                    val selectedItem = PlatformDataObject.builder()
                        .id(tags[which])
                        .title(items[which])
                        .build()

                    // Index 0 always yields null, which means not specified, for both the subtext
                    // and the listener.
                    val poleFooting = if (selectedItem.isValid && which > 0) selectedItem else null

                    buttons[tag]?.subText = poleFooting?.title

                    listener?.onPartSelected(part, poleFooting)

                    // Records the index so that reopening this part preselects it even after
                    // recreation.
                    tag?.let { selectionCache.putInt(it, which) }

                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns true for any dimension tag, even after the negative button, so onClick stops here;
     * only the positive button changes anything.
     */
    private fun handleDimensionInput(alert: AlertDialogFragment, which: Int): Boolean {
        val tag = alert.tag
        val dimension = PoleDimension.findByName(tag)
        if (dimension != null) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Empty or non-numeric input gives null, which clears the subtext and reports
                    // null to the listener.
                    val text = alert.inputText?.toDoubleOrNull()
                    val value = when {
                        // Metric input is used as typed and only rounded, so "12.6" becomes 13.
                        // Imperial input is converted from inches before rounding.
                        text != null && imperial -> Units.lengthUnits.inchesToMillimeters(text)
                        else -> text
                    }?.roundToInt()

                    val subText = value?.let { lengthFormatter.formatRainfall(it) }

                    buttons[tag]?.subText = subText

                    listener?.onDimensionChanged(dimension, value)

                    tag?.let { selectionCache.putInt(it, which) }
                }
                else -> {
                }
            }

            return true
        }

        return false
    }

    /**
     * The keyboard is hidden and the dialog dismissed before any handling. A part tag that fails
     * its checks falls through to the dimension handler, which finds no dimension and does
     * nothing.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        hideKeyboard()
        fragment.dismiss()
        if (!handlePartSelection(fragment, which)) {
            handleDimensionInput(fragment, which)
        }
    }

    companion object Factory {
        private const val BUNDLE_LOCAL_SELECTION_CACHE = "local_selection_cache"

        @JvmStatic
        fun newInstance(facility: Facility): EditSignpostFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.signpost)

            // A null signpostInfo or pole passes null for every part.
            BundleUtils.put(bundle, PoleFootingPart.POLE.name, facility.signpostInfo?.pole?.poleType)
            BundleUtils.put(bundle, PoleFootingPart.FOOTING.name, facility.signpostInfo?.pole?.footingType)
            BundleUtils.put(bundle, PoleFootingPart.MOUNTING.name, facility.signpostInfo?.pole?.mountingType)
            BundleUtils.put(bundle, PoleFootingPart.REACHABILITY.name, facility.signpostInfo?.reachabilityType)

            // A missing dimension is stored as 0, which onCreateView treats as unset.
            bundle.putInt(PoleDimension.DIAMETER.name, facility.signpostInfo?.pole?.diameter ?: 0)
            bundle.putInt(PoleDimension.LENGTH.name, facility.signpostInfo?.pole?.length ?: 0)

            return EditSignpostFragment().apply { arguments = bundle }
        }
    }
}
