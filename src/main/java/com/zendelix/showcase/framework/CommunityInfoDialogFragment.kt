package com.zendelix.showcase.framework

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/** Tells the user where a saved tour is kept (My page) and that publishing shares it. */
class CommunityInfoDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.community_info_title)
            .setMessage(R.string.community_info_text)
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        @JvmStatic
        fun newInstance() = CommunityInfoDialogFragment()
    }
}
