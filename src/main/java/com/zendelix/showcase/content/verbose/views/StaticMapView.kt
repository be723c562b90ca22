/*
 * Shows a map preview image on an object's detail screen; it is hidden by default and shown only
 * when the bound object has a place to show. bindOoi handles the lightweight case with just an id
 * and an optional location. bind works from a full detailed object and decides which id's map
 * image to load and whether a tap opens the map. Taps are forwarded through the stored
 * ActionListener as an OPEN_MAP action.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseContentUtils
import com.zendelix.showcase.framework.animation.buildImageKey

class StaticMapView(context: Context, attrs: AttributeSet) : PrimaryImageView(context, attrs), OoiDetailedHandler,
    OoiDetailedModule {

    /**
     * The listener is read at click time, so it can be set before or after bind, and if it is
     * still null a tap does nothing.
     */
    private var listener: ActionListener? = null

    init {
        setImageCountVisible(false)
        setShowCopyright(false)
        visibility = View.GONE
    }

    override fun setListener(providedListener: ActionListener) {
        listener = providedListener
    }

    /**
     * The view is hidden whenever location is null; otherwise the image key is built from ooiId
     * alone.
     */
    override fun bindOoi(
        glideRequests: GlideRequests,
        ooiId: String,
        ooiType: String?,
        type: OoiType,
        relatedRegionId: String?,
        location: ApiLocation?
    ) {

        if (location == null) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        showImage(
            glideRequests,
            buildImageKey(ooiId, null as String?),
            ooiId,
            ooiType,
            null
        )
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {

        // Because && binds tighter than ||, this reads as a challenge without a primary region, or
        // any other type without a point.
        if (detailed.type == OoiType.CHALLENGE
            && detailed.primaryRegion == null
            || detailed.point == null
            && detailed.type != OoiType.CHALLENGE
        ) {
            visibility = View.GONE
            return
        }

        // Unsynced content and accessibility reports are never shown here.
        val ui = RepositoryManager.instance(context).utils().isUnsyncedContent(detailed)
        if (ui || detailed.type == OoiType.ACCESSIBILITY_REPORT) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        // This may be null and is passed as the data hash of the image request.
        val dataHash = detailed.meta?.timestamp?.changedByClientAt
        // Challenges and guides show their region's map, so a challenge loads by primaryRegion.id,
        // a guide by guideRegion.id and any other type by its own id.
        val id = when(detailed.type) {
            OoiType.CHALLENGE -> (detailed as Challenge).primaryRegion.id
            OoiType.GUIDE -> (detailed as GuideSnippet).guideRegion.id
            else -> detailed.id
        }
        setImages(
            glideRequests,
            buildImageKey(id, null as String?),
            id,
            dataHash,
            null,
            VerboseContentUtils.getImages(detailed)
        )

        // The click listener is installed only when OPEN_MAP is available for this object.
        if (VerboseAction.OPEN_MAP.isAvailableFor(context, detailed)) {
            setOnClickListener { listener?.onAction(VerboseAction.OPEN_MAP) }
        }
    }
}
