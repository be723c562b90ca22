/*
 * Draws status icons at the bottom trailing corner of each visible snippet row: a trash can for
 * deleted items, a lock for items that are neither published nor of an exempt type, and an offline
 * icon for items stored on the device. The bitmaps, gray tint, padding and layout direction are
 * loaded once in the constructor and reused on every draw pass. For each child view, onDraw maps
 * the adapter position to a snippet through SnippetAdapter and asks OfflineMapsLiveData about
 * local availability. With any other adapter, nothing is drawn.
 */
package com.zendelix.showcase.content.snippet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.livedata.OfflineMapsLiveData

class SnippetDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val offlineIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_offline_alt_white)
    private val lockIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_lock_white)
    private val trashIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.trash_can)
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        // Multiplying each color channel by the gray and adding nothing turns the white icons into
        // that gray.
        colorFilter = LightingColorFilter(ContextCompat.getColor(context, R.color.oa_gray_4b), 0)
    }
    private val iconPadding: Int = DisplayUtils.dpToPxInt(context, 8f)
    /**
     * When true, icons are placed from the left edge; otherwise from the right edge.
     */
    private val rightToLeft = context.resources.getBoolean(R.bool.is_right_to_left)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val snippetAdapter = parent.adapter as? SnippetAdapter
            ?: return
        val context = parent.context
        val offlineMapsLiveData = OfflineMapsLiveData.findInstance(context)
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val viewHolder = parent.getChildViewHolder(view)
            var locallyAvailable = false
            // Rows whose position maps to no snippet get no icons.
            val snippet = snippetAdapter.getSnippet(viewHolder.adapterPosition)
            if (snippet != null) {
                // An item is locked unless it is published, and avalanche reports, other and
                // challenge items are never locked. A DELETED item of another type is therefore
                // locked too, but the trash branch below takes precedence.
                val isLocked = !(snippet.meta?.workflow == Meta.WorkflowState.PUBLISHED
                        || snippet.type == OoiType.AVALANCHE_REPORT
                        || snippet.type == OoiType.OTHER
                        || snippet.type == OoiType.CHALLENGE)
                val isDeleted = snippet.meta?.workflow == Meta.WorkflowState.DELETED
                // Offline map snippets carry their own local map id. Every other snippet is looked
                // up in the live data, and either of its two checks marks it as available.
                if (snippet is OtherSnippet && snippet.data is OfflineMapSnippetData) {
                    locallyAvailable = (snippet.data as? OfflineMapSnippetData)?.localOfflineMapId != null
                } else {
                    if (offlineMapsLiveData?.value?.isOfflineAvailable(snippet.id) == true) {
                        locallyAvailable = true
                    } else {
                        locallyAvailable = offlineMapsLiveData?.value?.isAvailableOffline(snippet.id) == true
                    }
                }

                var x: Int
                // Each icon is drawn with its top at y minus its height, so its bottom edge sits
                // iconPadding above the bottom of the row.
                val y = view.bottom - iconPadding
                // draw trash instead of lock if the ooi was deleted
                if (isDeleted) {
                    // With view.right 1080, iconPadding 24 and a 48-wide icon, the left-to-right x
                    // is 1080 - 24 - 48 = 1008.
                    x = if (rightToLeft) view.left + iconPadding else view.right - iconPadding - trashIcon.width
                    c.drawBitmap(trashIcon, x.toFloat(), (y - trashIcon.height).toFloat(), paint)
                } else if (isLocked) {
                    x = if (rightToLeft) view.left + iconPadding else view.right - iconPadding - lockIcon.width
                    c.drawBitmap(lockIcon, x.toFloat(), (y - lockIcon.height).toFloat(), paint)
                }

                if (locallyAvailable) {
                    x = if (rightToLeft) view.left + iconPadding else view.right - iconPadding - offlineIcon.width
                    // If ooi is locked or deleted, show offline icon next to the lock or trash icon
                    if (isLocked || isDeleted) {
                        // Shifting by the drawn icon's width places the offline icon beside the
                        // lock or trash icon instead of on top of it.
                        val shift = if (isDeleted) trashIcon.width else lockIcon.width
                        // Continuing the example, a 48-wide lock at 1008 moves the offline icon to
                        // 960. In right-to-left layouts it moves the other way.
                        x = if (rightToLeft) x + shift else x - shift
                    }
                    c.drawBitmap(offlineIcon, x.toFloat(), (y - offlineIcon.height).toFloat(), paint)
                }
            }
        }
    }
}
