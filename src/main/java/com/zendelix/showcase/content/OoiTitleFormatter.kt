package com.zendelix.showcase.content

import android.content.Context
import android.content.res.TypedArray
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Titles of OOIs and the layout measures of the snippet list modes (1 small list, 2 large list,
 * 3-6 gallery tiles, 7-9 and 12 full-width galleries, 10 and 11 small lists with category or icon).
 */
object OoiTitleFormatter {

    /** A mode outside 1..12 is the large list (2). */
    @JvmStatic
    fun normalizeMode(mode: Int) = if (mode in 1..12) mode else 2

    private fun isGallery(mode: Int) = mode in 3..9 || mode == 12

    /** Paddings (start, top, end, bottom) of one row. */
    @JvmStatic
    fun getItemPadding(context: Context, mode: Int): IntArray {
        val gap = if (isGallery(mode)) DisplayUtils.dpToPxInt(context, 4f) else 0
        return intArrayOf(gap, gap, gap, gap)
    }

    /** Paddings (start, top, end, bottom) of the whole list. */
    @JvmStatic
    fun getRecyclerPadding(context: Context, mode: Int): IntArray {
        val side = if (isGallery(mode)) DisplayUtils.dpToPxInt(context, 12f) else 0
        return intArrayOf(side, 0, side, 0)
    }

    /** The size of one tile (gallery modes are 160dp wide, lists fill the width). */
    @JvmStatic
    fun getItemLayoutParams(context: Context, mode: Int) = ViewGroup.LayoutParams(
        if (mode in 3..6) DisplayUtils.dpToPxInt(context, 160f) else ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /** The OOI type named by the "ooiType" attribute (index 1 of the OoiSnippetView styleable), or null. */
    @JvmStatic
    fun parseType(attributes: TypedArray): OoiType? = attributes.getString(1)?.let { OoiType.from(it) }

    /** The snippet's title, or the name of its type when it has none. */
    @JvmStatic
    fun format(context: Context, snippet: OoiSnippet): CharSequence =
        snippet.title?.takeIf { it.isNotBlank() } ?: context.getString(getTitleResource(snippet))

    /** The name of the snippet's type, e.g. "Tour". */
    @JvmStatic
    @StringRes
    fun getTitleResource(snippet: OoiSnippet): Int = getTitleResource(snippet.type)

    /** The name of an OOI type, e.g. "Tour". */
    @JvmStatic
    @StringRes
    fun getTitleResource(type: OoiType?): Int = when (type) {
        OoiType.TOUR -> R.string.ooi_type_tour
        OoiType.TRACK -> R.string.ooi_type_track
        OoiType.LODGING -> R.string.ooi_type_lodging
        OoiType.HUT -> R.string.ooi_type_hut
        OoiType.BASKET -> R.string.ooi_type_list
        OoiType.REGION -> R.string.ooi_type_region
        OoiType.EVENT -> R.string.ooi_type_event
        OoiType.CHALLENGE -> R.string.ooi_type_challenge
        OoiType.GASTRONOMY -> R.string.ooi_type_gastronomy
        OoiType.WEBCAM -> R.string.ooi_type_webcam
        OoiType.CONDITION -> R.string.ooi_type_condition
        OoiType.OFFER -> R.string.ooi_type_offer
        OoiType.STORY -> R.string.ooi_type_story
        OoiType.SKIRESORT -> R.string.ooi_type_skiresort
        OoiType.LITERATURE -> R.string.ooi_type_literature
        OoiType.USER -> R.string.ooi_type_user
        OoiType.ORGANIZATION -> R.string.ooi_type_organization
        OoiType.GUIDE -> R.string.ooi_type_guide
        OoiType.FACILITY -> R.string.ooi_type_facility
        OoiType.COMMENT -> R.string.comment
        else -> R.string.ooi_type_poi
    }
}
