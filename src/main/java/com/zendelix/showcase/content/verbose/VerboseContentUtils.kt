package com.zendelix.showcase.content.verbose

import androidx.core.util.Pair
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam

/**
 * What the detail page reads from an [OoiDetailed] beyond its plain getters: its images, contact,
 * links and the ids of related objects. A relation the data model does not carry gives an empty
 * (mutable: callers extend the stage ids with route ids) list.
 */
object VerboseContentUtils {

    /** The images that can be shown (those with an id). */
    @JvmStatic
    fun getImages(detailed: OoiDetailed): List<Image> = detailed.images.orEmpty().filter { it.id != null }

    @JvmStatic
    fun getContact(detailed: OoiDetailed): Contact? = when (detailed) {
        is Poi -> detailed.contact
        is Hut -> detailed.contact
        is Lodging -> detailed.contact
        is Gastronomy -> detailed.contact
        is SkiResort -> detailed.contact
        is Webcam -> detailed.contact
        is Organization -> detailed.contact
        is User -> detailed.contact
        else -> null
    }

    @JvmStatic
    fun hasContact(detailed: OoiDetailed): Boolean = getContact(detailed)?.let {
        listOf(it.phone, it.cellPhone, it.fax, it.email, it.homepage).any { v -> !v.isNullOrBlank() } || it.address != null
    } ?: false

    @JvmStatic
    fun getWebsiteUrl(detailed: OoiDetailed): String? = getContact(detailed)?.homepage

    /** The booking link and its button label; the data model carries none, so both are null. */
    @JvmStatic
    fun getBookingLink(detailed: OoiDetailed): Pair<String?, String?> = Pair(null, null)

    /** The ids of the recommended books and maps (the literature page lists them); the data model carries none. */
    @JvmStatic
    fun getLiterature(detailed: OoiDetailed): List<String> = emptyList()

    @JvmStatic
    fun getMaps(detailed: OoiDetailed): List<String> = emptyList()

    @JvmStatic
    fun getAccessibilityReportIds(detailed: OoiDetailed): List<String> =
        (detailed as? Gastronomy)?.accessibilityReports.orEmpty().mapNotNull { it.id }

    /** The ids of the protected areas the object lies in. */
    @JvmStatic
    fun collectProtectedAreaIds(detailed: OoiDetailed): List<String> {
        val regions = when (detailed) {
            is Tour -> detailed.regions
            is Poi -> detailed.regions
            is Gastronomy -> detailed.regions
            is Webcam -> detailed.regions
            else -> null
        }
        return regions.orEmpty().filter { it.type == RelatedRegion.Type.PROTECTEDAREA }.mapNotNull { it.id }
    }

    @JvmStatic fun getStageIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getPartOfStageIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getPartOfRouteIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getRelatedOoiIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getRestStopIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getLodgingIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getRecommendedTourIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getTransitTourIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
    @JvmStatic fun getAccessTourIds(detailed: OoiDetailed): MutableList<String> = mutableListOf()
}
