package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.viewmodel.AvailabilityViewModel

/**
 * The extended elevation profile of a tour or track, full width in a dialog. Opened from a detail
 * page, it shares the page's loaded object.
 */
class ElevationProfileDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val profileView = OoiElevationProfileView(requireContext()).apply { setDrawerOpen(true) }
        val args = requireArguments()
        ViewModelProvider(parentFragment ?: this).get(AvailabilityViewModel::class.java)
            .loadOoiDetailed(args.getString(ARG_ID)!!, args.getSerializable(ARG_TYPE) as OoiType?, null)
            .observe(this) { detailed ->
                profileView.bind(OAX(requireContext().applicationContext), OAGlide.with(this), FormatterFactory.create(requireContext()), detailed)
            }
        return profileView
    }

    override fun onStart() {
        super.onStart()
        // The window spans the screen's width: left to wrap_content, it takes the profile's own width, which is none.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TYPE = "ooi_type"

        @JvmStatic
        fun newInstance(detailed: OoiDetailed) = ElevationProfileDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, detailed.id)
                putSerializable(ARG_TYPE, detailed.type)
            }
        }
    }
}
