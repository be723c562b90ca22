package com.zendelix.showcase.framework

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/** Shown over the track editor after a recording: the track is saved and can be completed here. */
class RecordingFinishedDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.recording_finished_title)
            .setMessage(R.string.recording_finished_text)
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        @JvmStatic
        fun newInstance() = RecordingFinishedDialog()
    }
}
