/*
 * Handles clicks on the track recorder toolbar menu by dispatching on the item id. The handlers
 * open the data collector view, send a debug report, toggle spoken navigation, clear the template
 * arguments, or show the waypoint dialog. Each known item returns true to mark the click as
 * consumed. The report path passes this listener on, so the report can reach the fragment later.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zendelix.hohetauern.R
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.details.WaypointEditDialog
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

internal class ToolbarMenuListener(val fragment: TrackRecorderModuleFragment) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_debug_view -> {
                val dataCollectorFragment = DataCollectorFragment()
                fragment.navigator().navigateTo(dataCollectorFragment, null)
                return true
            }
            R.id.item_send_report -> {
                // When no route course exists, nothing is sent, but the click is still reported as
                // handled.
                val courseManager = fragment.getRouteCourse()
                if (courseManager != null) {
                    fragment.withMapInteraction(NavigationDebugReportListener(courseManager, this))
                }
                return true
            }
            R.id.item_enable_navigation_tts -> {
                // The item is toggled first, so every later isChecked call reads the new state.
                // Unchecking only updates the icon and the setting.
                item.setChecked(!item.isChecked())
                val iconId = if (item.isChecked()) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                item.setIcon(ContextCompat.getDrawable(fragment.requireContext(), iconId))
                fragment.getTrackingSettings().setNavigationTtsEnabled(item.isChecked())
                if (item.isChecked()) {
                    val installIntent = IntentFactory.createTtsInstallIntent(fragment.requireContext())
                    val ttsEngine: Intent? = IntentFactory.createTtsEngineIntent(fragment.requireContext())
                    // With both intents present, the install activity starts. With only the engine
                    // intent, the install dialog is shown instead. Without an engine intent, a
                    // toast reports that voice output is unsupported, whatever the install intent
                    // is.
                    if (installIntent != null && ttsEngine != null) {
                        // The result comes back to the fragment's onActivityResult with request
                        // code 2405, so that code must match there.
                        fragment.startActivityForResult(installIntent, 2405)
                    } else if (ttsEngine != null) {
                        fragment.showInstallTtsDialog()
                    } else {
                        Toast.makeText(fragment.requireContext(), R.string.voice_output_not_supported, Toast.LENGTH_LONG).show()
                    }
                }
                return true
            }
            R.id.item_delete_template -> {
                fragment.clearTemplateArguments()
                return true
            }
            R.id.item_create_waypoint -> {
                val dialogFragment = WaypointEditDialog.ContentFactory.newInstance(WaypointEditDialog.Origin.TRACKRECORDER, null, null, null, null, false) as BaseDialogFragment
                fragment.showIfAbsent(dialogFragment, "waypoint_bottom_sheet_dialog")
                return true
            }
        }
        // Unknown ids return false, which leaves the click to other handlers.
        return false
    }
}
