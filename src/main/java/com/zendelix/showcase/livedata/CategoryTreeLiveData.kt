/*
 * Loads the single category tree selected by CategoryTreeType and publishes it. refresh takes one
 * of three paths. Favored sports come from platform data and are wrapped in a synthetic tree. The
 * two routing types load the routing tree for tours or tracks. Every other type is mapped to an
 * OoiType and loaded through the category API. A null type publishes null without loading
 * anything.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A [LiveData] implementation that provides [CategoryTree]s.
 */
class CategoryTreeLiveData(
    application: Application,
    val type: CategoryTreeType?
) : BroadcastLiveData<CategoryTree?>(application) {

    enum class CategoryTreeType {
        FAVORED_SPORTS, ROUTING_TOUR_TREE, ROUTING_TRACK_TREE, EVENT_TREE, OFFER_TREE, STORY_TREE, LITERATURE_TREE, TOUR_TREE, TRACK_TREE, POI_TREE, GASTRONOMY_TREE, HUT_TREE, LODGING_TREE, SKIRESORT_TREE, CONDITION_TREE, FACILITY_TREE;

        /**
         * FAVORED_SPORTS is the only type with no OoiType. TOUR_TREE and ROUTING_TOUR_TREE both
         * give TOUR, and the track pair both give TRACK, so a round trip through fromOoiType loses
         * the routing flag.
         */
        fun toOoiType(): OoiType? = when (this) {
            EVENT_TREE -> OoiType.EVENT
            OFFER_TREE -> OoiType.OFFER
            STORY_TREE -> OoiType.STORY
            LITERATURE_TREE -> OoiType.LITERATURE
            TOUR_TREE, ROUTING_TOUR_TREE -> OoiType.TOUR
            TRACK_TREE, ROUTING_TRACK_TREE -> OoiType.TRACK
            POI_TREE -> OoiType.POI
            GASTRONOMY_TREE -> OoiType.GASTRONOMY
            HUT_TREE -> OoiType.HUT
            LODGING_TREE -> OoiType.LODGING
            SKIRESORT_TREE -> OoiType.SKIRESORT
            CONDITION_TREE -> OoiType.CONDITION
            FACILITY_TREE -> OoiType.FACILITY
            FAVORED_SPORTS -> null
        }

        companion object {
            @JvmStatic
            fun fromOoiType(ooiType: OoiType): CategoryTreeType? = when (ooiType) {
                OoiType.EVENT -> EVENT_TREE
                OoiType.OFFER -> OFFER_TREE
                OoiType.STORY -> STORY_TREE
                OoiType.LITERATURE -> LITERATURE_TREE
                OoiType.TOUR -> TOUR_TREE
                OoiType.TRACK -> TRACK_TREE
                OoiType.POI -> POI_TREE
                OoiType.GASTRONOMY -> GASTRONOMY_TREE
                OoiType.HUT -> HUT_TREE
                OoiType.LODGING -> LODGING_TREE
                OoiType.SKIRESORT -> SKIRESORT_TREE
                OoiType.CONDITION -> CONDITION_TREE
                OoiType.FACILITY -> FACILITY_TREE
                else -> null
            }
        }
    }

    override fun refresh() {
        // Copied into a local so that the null check and the when below act on the same value.
        val type = this.type
        if (type == null) {
            // Nothing to load
            value = null
            return
        }

        when (type) {
            CategoryTreeType.FAVORED_SPORTS -> {
                // Wrap the favored sports categories into a single CategoryTree
                oaxClient.platformData()
                    .loadFavoredSports()
                    .async(object : ResultListener<List<CategoryTree>?> {
                        override fun onResult(result: List<CategoryTree>?) {
                            value = result?.let {
                                // Synthetic root with an empty id and title, typed TOUR, whose
                                // children are the favored sports. An empty list still yields a
                                // tree; only a null result publishes null.
                                CategoryTree.builder()
                                    .id("").ooiType(OoiType.TOUR).title("").categories(it)
                                    .build()
                            }
                        }
                    })
                // Each special-type branch returns so that the generic category loader below does
                // not also run and overwrite value.
                return
            }
            CategoryTreeType.ROUTING_TOUR_TREE -> {
                oaxClient.routing()
                    .loadTree(OoiType.TOUR)
                    .async(object : ResultListener<CategoryTree?> {
                        override fun onResult(result: CategoryTree?) {
                            value = result
                        }
                    })
                return
            }
            CategoryTreeType.ROUTING_TRACK_TREE -> {
                oaxClient.routing()
                    .loadTree(OoiType.TRACK)
                    .async(object : ResultListener<CategoryTree?> {
                        override fun onResult(result: CategoryTree?) {
                            value = result
                        }
                    })
                return
            }
            else -> {
                // continue
            }
        }

        // Only the non-routing, non-favored types reach this point, and each is loaded by its
        // OoiType through the category API.
        val ooiType = type.toOoiType()

        if (ooiType == null) {
            value = null
        } else {
            oaxClient.category()
                .loadTree(ooiType)
                .async(object : ResultListener<CategoryTree?> {
                    override fun onResult(result: CategoryTree?) {
                        value = result
                    }
                })
        }
    }
}
