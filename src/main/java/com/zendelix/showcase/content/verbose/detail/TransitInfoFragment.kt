package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.Fragment
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.ContentRequests

/** The "getting there" page: how to get to the object, public transport and parking. */
class TransitInfoFragment : OoiDetailFragment() {

    override fun onDetailedChanged(detailed: OoiDetailed) {
        containerLayout?.removeAllViews()
        sections(detailed).forEach { (title, text) -> addHeaderDescriptionView(title, text) }
    }

    companion object {
        private fun sections(detailed: OoiDetailed) = listOf(
            R.string.gettingThere to detailed.texts?.gettingThere,
            R.string.publicTransit to detailed.texts?.publicTransit,
            R.string.parking to detailed.texts?.parking,
        ).filter { !it.second.isNullOrBlank() }.map { it.first to it.second!! }

        @JvmStatic
        fun create(context: Context) = TransitInfoFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.gettingThere) }
            enterTransition = TransitionUtils.createSlideTransition(context, Gravity.END)
        }

        @JvmStatic
        fun hasContent(detailed: OoiDetailed) = sections(detailed).isNotEmpty()

        /**
         * Lets the user pick an app that plans a route to the object's point; other pages get the dialog under [tag]
         * and answer its button (the map page plans the route to its selected snippet's point).
         */
        @JvmStatic
        fun showGettingThereDialog(fragment: Fragment, tag: String) {
            if (fragment !is ContentRequests) return AlertDialogFragment.newBuilder().setTitle(fragment.getString(R.string.gettingThere))
                .setPositiveButton(fragment.getString(R.string.planARoute)).build().show(fragment.childFragmentManager, tag)
            fragment.detailed?.point?.let { planARoute(fragment, it) }
        }

        /** The getting-there dialog's Plan a route (its positive button): the apps that plan a route to [snippet]'s point. */
        @JvmStatic
        fun openDirections(fragment: Fragment, snippet: OoiSnippet, buttonId: Int) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) snippet.point?.let { planARoute(fragment, it) }
        }

        private fun planARoute(fragment: Fragment, point: ApiLocation) {
            val uri = Uri.parse("geo:0,0?q=${point.latitude},${point.longitude}")
            fragment.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), fragment.getString(R.string.planARoute)))
        }
    }
}
