/*
 * Lets the user pick exposition values for a tour and shows only the edit blocks the caller asked
 * for. The factory puts the current expositions and the requested ResolvableView values into the
 * arguments as arrays of enum ordinals. onCreateView decodes those arrays, reveals the matching
 * blocks and preselects the expositions in the view. Each change from the view is forwarded to the
 * listener and kept in selectedExpositions, which onSaveInstanceState writes back as ordinals, so
 * a recreated fragment restores the user's choice instead of the original arguments.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.views.EditExpositionView

class EditExpositionFragment : NavigationRequest(), EditExpositionView.ExpositionListener {

    @BaseFragment.ChildListener
    private var listener: ExpositionListener? = null

    private var expositionView: EditExpositionView? = null

    /**
     * Null means no selection was supplied; it stays null until the view reports a change.
     */
    private var selectedExpositions: HashSet<Exposition>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val layout = LayoutHolder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)

        setupToolbar(layout.find<Toolbar>(R.id.toolbar))

        expositionView = layout.find<EditExpositionView>(R.id.edit_details_exposition).also {
            it?.addListener(this)
        }

        selectedExpositions = run {
            // A saved state takes precedence over the arguments even when it holds no exposition
            // array, and in that case the selection becomes null.
            val values = if (savedInstanceState != null) {
                savedInstanceState.getIntArray(KEY_EXPOSITION)
            } else {
                arguments?.getIntArray(KEY_EXPOSITION)
            }
            // Ordinals index Exposition.values() directly, so stored values decode correctly only
            // while the enum order stays the same.
            values?.map { Exposition.values()[it] }?.toHashSet()
        }

        // show the edit blocks requested by the resolvable views
        arguments?.getIntArray(KEY_RESOLVABLE_VIEWS)?.map { ResolvableView.values()[it] }?.forEach { resView ->

            when (resView) {
                // Blocks not named in the requested list keep the visibility defined in the
                // layout.
                ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT ->
                    layout.find<View>(R.id.edit_details_exposition_block)?.visibility = View.VISIBLE

                ResolvableView.BELAY_BLOCK_EDIT ->
                    layout.find<View>(R.id.edit_details_belay_block)?.visibility = View.VISIBLE

                else -> Logger.warn(this::class.java.name, "Current Block not supported: ${resView.mRawValue}")
            }
        }

        selectedExpositions?.let {
            expositionView?.setExpositions(it, true)
        }

        return layout.containerView.apply {
            setupView(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as ordinals, the same form that onCreateView decodes on recreation.
        outState.putIntArray(KEY_EXPOSITION, selectedExpositions?.map { it.ordinal }?.toIntArray())
    }

    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        listener?.onExpositionsChanged(expositions)
        // Copied into a new HashSet, so later changes to the set passed in do not alter what gets
        // saved.
        selectedExpositions = expositions.toHashSet()
    }

    interface ExpositionListener {
        fun onExpositionsChanged(expositions: Set<Exposition>)
    }

    companion object {

        private const val KEY_EXPOSITION = "exposition"

        private const val KEY_RESOLVABLE_VIEWS = "resolvable_views"

        @JvmStatic
        fun newInstance(ooi: OoiDetailed, resolvableViews: List<ResolvableView>) = EditExpositionFragment().apply {

            arguments = Bundle().apply {
                putInt("module_title_id", R.string.details)
                putString("ooi_id", ooi.id)
                // For any type other than TOUR, neither array is stored, so no block is revealed
                // and nothing is preselected; a TOUR that is not a Tour instance, or that has no
                // exposition, stores a null array.
                if (ooi.type == OoiType.TOUR) {
                    (ooi as? Tour)?.exposition?.map { it.ordinal }?.toIntArray().also {
                        putIntArray(KEY_EXPOSITION, it)
                    }

                    putIntArray(KEY_RESOLVABLE_VIEWS, resolvableViews.map { it.ordinal }.toIntArray())
                }
            }
        }
    }
}
