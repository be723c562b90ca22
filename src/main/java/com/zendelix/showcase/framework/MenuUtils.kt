/*
 * Chooses which options menu an object's detail screen inflates, then sets each item's visibility,
 * icon and title to match the object's current state. getMenuResource picks a menu by object type
 * and, for tours and tracks, by whether the repository utilities report the content as owned.
 * updateMenuItem is then applied to each item of that menu. It reads visibility from the
 * VerboseAction matched to the item id, and reads state from the repository manager's baskets,
 * starred baskets and the offline-map data.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.view.MenuItem
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.livedata.OfflineMapsLiveData

object MenuUtils {

    @JvmStatic
    fun getMenuResource(context: Context, detailed: OoiDetailed): Int {
        // Challenges, regions, knowledge pages, landing pages and custom pages get 0, which is not
        // a valid resource id. Any type not named here falls through to the default menu.
        return when (detailed.type) {
            OoiType.TOUR -> if (RepositoryManager.instance(context).utils().isOwnedContent(detailed)) {
                R.menu.ooi_verbose_menu_tour
            } else {
                R.menu.ooi_verbose_menu_tour_not_owned
            }
            OoiType.TRACK -> if (RepositoryManager.instance(context).utils().isOwnedContent(detailed)) {
                R.menu.ooi_verbose_menu_track
            } else {
                R.menu.ooi_verbose_menu_track_not_owned
            }
            OoiType.BASKET -> R.menu.ooi_verbose_menu_list_default
            OoiType.CHALLENGE,
            OoiType.REGION,
            OoiType.KNOWLEDGE_PAGE,
            OoiType.LANDING_PAGE,
            OoiType.CUSTOM_PAGE -> 0
            else -> R.menu.ooi_verbose_menu_default
        }
    }

    @JvmStatic
    fun updateMenuItem(context: Context, item: MenuItem, detailed: OoiDetailed) {
        val manager = RepositoryManager.instance(context)

        // An item id with no matching VerboseAction is hidden, and so is an action that does not
        // answer true. Enabled always follows visibility, so a hidden item is also disabled.
        item.isVisible = VerboseAction.fromMenuItemId(item.itemId)?.isAvailableFor(context, detailed) == true
        item.isEnabled = item.isVisible

        // Item ids other than the four below keep the icon and title from the menu resource; only
        // the visibility and enabled state set above change.
        when (item.itemId) {
            R.id.ooi_menu_bookmark -> {
                if (manager.baskets.isContainedInAny(
                        detailed.id,
                        BasketId.RECENTLY_VIEWED.localId,
                        BasketId.MY_MAP.localId
                    )
                ) {
                    item.setIcon(R.drawable.ic_bookmarked)
                    item.setTitle(R.string.button_title_bookmarked)
                } else {
                    item.setIcon(R.drawable.ic_bookmark)
                    item.setTitle(R.string.button_title_bookmark)
                }
            }
            R.id.ooi_menu_add_to_my_map -> {
                if (manager.baskets.isContainedIn(BasketId.MY_MAP.localId, detailed.id)) {
                    item.setIcon(R.drawable.ic_added_to_my_map)
                } else {
                    item.setIcon(R.drawable.ic_add_to_my_map)
                }
            }
            R.id.ooi_menu_download -> {
                if (OfflineMapsLiveData.containsOoi(context, detailed.id)) {
                    item.setIcon(R.drawable.ic_checkmark)
                    item.setTitle(R.string.button_title_downloaded)
                } else {
                    item.setIcon(R.drawable.ic_download_24dp)
                    item.setTitle(R.string.download)
                }
            }
            R.id.ooi_menu_following -> {
                // The safe cast passes null to isStarred when the object is not a Basket.
                if (manager.starredBaskets.isStarred(detailed as? Basket)) {
                    item.setIcon(R.drawable.ic_star_32dp)
                    item.setTitle(R.string.unfollow)
                } else {
                    item.setIcon(R.drawable.ic_star_outline_32dp)
                    item.setTitle(R.string.follow)
                }
            }
        }
    }
}
