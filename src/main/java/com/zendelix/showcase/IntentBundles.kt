package com.zendelix.showcase

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zendelix.hohetauern.R
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.buddybeacon.picker.BuddyBeaconFragment
import com.zendelix.showcase.framework.navigation.NavigationActions

/**
 * Routes the intents MainActivity is started with:
 * - a module intent (IntentFactory, extra "module": "map", "search", "track_recorder", ...) selects
 *   that menu item and hands the intent's extras to its page ("intent_data");
 * - an object intent (extra "ooi_id", optional "ooi_type") or a link whose path names an object
 *   ("<scheme>://tour/1001", "https://host/en/tour/1001") opens the object's detail page (an avalanche report's report page);
 * - a buddy-beacon share link (".../bb/<hash>") opens the list of people I follow, which follows it;
 * - a GPX file (a VIEW intent with a content or file URI) opens the GPX import, which imports it into the tour editor.
 */
class IntentBundles(private val context: Context) {

    /** True when the intent was routed to a page. */
    fun handleIntent(activity: MainActivity, intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        intent.getStringExtra(IntentFactory.EXTRA_MODULE)?.let { module ->
            return activity.selectMenuItem(module, intent)
        }
        intent.getStringExtra(EXTRA_OOI_ID)?.let { id ->
            activity.showPage(NavigationActions.contentPage(id, OoiType.from(intent.getStringExtra(EXTRA_OOI_TYPE))), null)
            return true
        }
        val link = intent.data
        if (Intent.ACTION_VIEW == intent.action && link != null) {
            // A file is a GPX file (the one file type the manifest takes): it is imported as a tour.
            if (link.scheme == ContentResolver.SCHEME_CONTENT || link.scheme == ContentResolver.SCHEME_FILE) {
                GpxDialogFragment.newInstance(link).show(activity.supportFragmentManager, "gpx_import_dialog")
                return true
            }
            return handleLink(activity, link)
        }
        return false
    }

    private fun handleLink(activity: MainActivity, link: Uri): Boolean {
        if (link.toString().contains("/bb/")) {
            activity.showPage(BuddyBeaconFragment.create(link.toString()), null)
            return true
        }
        val parts = listOfNotNull(link.host.takeIf { link.scheme == context.getString(R.string.app__url_scheme) }) + link.pathSegments
        val typeIndex = parts.indexOfFirst { OoiType.from(it) != null }
        val id = parts.lastOrNull()
        if (typeIndex < 0 || typeIndex == parts.size - 1 || id.isNullOrBlank()) {
            return false
        }
        activity.showPage(NavigationActions.contentPage(id, OoiType.from(parts[typeIndex])), null)
        return true
    }

    companion object {
        const val EXTRA_OOI_ID = "ooi_id"
        const val EXTRA_OOI_TYPE = "ooi_type"
        const val KEY_INTENT_ACTION = "intent_action"

        @JvmStatic
        fun hasFlag(intent: Intent?, flag: Int): Boolean = intent != null && (intent.flags and flag) == flag

        /** The intent as page arguments ("intent_data"): its extras and its action under "intent_action"; null without either. */
        @JvmStatic
        fun toBundle(intent: Intent?): Bundle? {
            if (intent == null || (intent.extras == null && intent.action == null)) {
                return null
            }
            return Bundle(intent.extras ?: Bundle()).apply { putString(KEY_INTENT_ACTION, intent.action) }
        }
    }
}
