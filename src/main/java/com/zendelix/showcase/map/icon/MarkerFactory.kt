/*
 * Draws map marker bitmaps and works out their pixel sizes and vertical anchor offsets. renderIcon
 * picks a drawing routine by MapIcon subtype: a rounded square, a pin with a freshness dot, a
 * framed square or a text label. Each routine paints onto a bitmap taken from Glide's bitmap pool.
 * MarkerTransformation runs that same dispatch inside a Glide load, so the loaded image becomes
 * the picture drawn inside the shape. getIconSize feeds both the drawing and getIconAnchor, and
 * the start, finish, dot and ring helpers draw fixed shapes directly.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.zendelix.framework.display.DisplayUtils.dpToPxInt
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.buddybeacon.PositionAge
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.framework.membership.colorized
import com.zendelix.showcase.framework.membership.createScaledBitmap
import com.zendelix.showcase.framework.membership.determineMaxTextSize

import java.security.MessageDigest
import kotlin.math.roundToInt

object MarkerFactory {

    /**
     * Passes no image, so OOI, tour and framed icons come back as bare coloured squares, and a pin
     * comes back without its picture. Waypoint, blank and fixed-size icons give null.
     */
    @JvmStatic
    fun createMarkerBitmap(
        context: Context,
        mapIcon: MapIcon
    ): Bitmap? = renderIcon(
        context,
        mapIcon,
        OAGlide.get(context).bitmapPool,
        null
    )

    /**
     * Every case except FixedSizeMapIcon converts dp to pixels, while FixedSizeMapIcon's size is
     * used as given. Tour and framed icons fall to the 40 dp default. At 3x density an OoiMapIcon
     * is 120 px, or 60 px as a preview.
     */
    @JvmStatic
    fun getIconSize(
        context: Context,
        mapIcon: MapIcon
    ): Int = when (mapIcon) {
        is FixedSizeMapIcon -> mapIcon.size
        is BlankMapIcon -> dpToPxInt(context, 60f)
        is PinMapIcon -> dpToPxInt(context, 60f)
        is WaypointMapIcon -> dpToPxInt(context, 50f)
        is OoiMapIcon -> dpToPxInt(context, if (mapIcon.preview) 20f else 40f)
        else -> dpToPxInt(context, 40f)
    }

    @JvmStatic
    fun getIconAnchor(context: Context, snippet: OoiSnippet): Int {
        // The safe calls below treat a null feature list the same as finding no match, which ends
        // in the fallback icon and type.
        val features = FeatureFactory.createFeatures(context, snippet)

        // Takes the first feature whose icon sequence starts with a non-null icon and which also
        // has a type, so the icon and the type come from the same feature.
        val foundIconAndGeoType = features?.find {
            it.icons?.toList()?.firstOrNull() != null &&
                it.type != null
        }

        var icon: MapIcon? = null
        var geoJsonType: GeoJsonType? = null

        if (foundIconAndGeoType != null) {
            icon = foundIconAndGeoType.icons?.toList()?.firstOrNull()
            geoJsonType = foundIconAndGeoType.type
        }

        // With no usable feature, a default OoiMapIcon and the GEOJSON_MAP_ICONS type stand in, so
        // an anchor is still computed.
        if (icon == null || geoJsonType == null) {
            icon = OoiMapIcon(null, null)
            geoJsonType = GeoJsonType.GEOJSON_MAP_ICONS
        }

        val iconSize = getIconSize(context, icon)

        if (iconSize == Int.MIN_VALUE) {
            // no usable icon size, fall back to a fixed offset
            return dpToPxInt(context, 20f)
        }

        // The result is a vertical pixel offset from the icon's top edge, minus the feature's y
        // offset in dp. With a 40 dp icon of 120 px and no offset, "top" gives 0, the center case
        // gives 60, and "bottom" gives 120, the icon's full height.
        return when (geoJsonType.anchor) {
            "top", "top-left", "top-right" -> 0 - dpToPxInt(context, geoJsonType.offset?.get(1) ?: 0f)
            "bottom", "bottom-left", "bottom-right" -> iconSize - dpToPxInt(context, geoJsonType.offset?.get(1) ?: 0f)
            else -> iconSize / 2 - dpToPxInt(context, geoJsonType.offset?.get(1) ?: 0f)
        }
    }

    /** The height of the invisible marker an info window of [snippet] stands on: up to the top of its icon. */
    @JvmStatic
    fun getInfoWindowHeight(context: Context, snippet: OoiSnippet): Int = maxOf(getIconAnchor(context, snippet) * 2, 1)

    /**
     * Same bitmap as createFinishMarker with every default, so the "S" start marker in the default
     * colours.
     */
    @JvmStatic
    fun createDefaultMarker(context: Context): Bitmap {
        return createFinishMarker(context, finish = false)
    }

    /**
     * Draws a filled circle 20 dp across in backgroundColor, then either an "S" or the finish flag
     * on top in iconColor.
     */
    @JvmStatic
    @JvmOverloads
    fun createFinishMarker(
        context: Context,
        finish: Boolean = false,
        @ColorRes backgroundColor: Int = R.color.oa_gray_3f,
        @ColorRes iconColor: Int = R.color.oa_white,
    ): Bitmap {
        val sideLength = dpToPxInt(context, 20f)
        // At 3x density the side is 60 px and center is 30, so the circle of radius 30 fills the
        // bitmap exactly.
        val center = (sideLength / 2f).roundToInt()

        // Glide's get, unlike getDirty, returns a cleared bitmap, so the corners outside the
        // circle stay transparent.
        val output = OAGlide.get(context).bitmapPool.get(sideLength, sideLength, Bitmap.Config.ARGB_8888)

        val c = Canvas(output)
        val p = Paint()
        p.color = ContextCompat.getColor(context, backgroundColor)
        p.style = Paint.Style.FILL
        p.isAntiAlias = true
        p.alpha = 255

        val color = ContextCompat.getColor(context, iconColor)

        c.drawCircle(center.toFloat(), center.toFloat(), center.toFloat(), p)

        // finish=true draws the flag icon, and the default, false, draws the "S" letter.
        if (!finish) {
            val text = "S"
            val tp = Paint()
            tp.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            tp.color = color
            tp.textAlign = Paint.Align.CENTER
            tp.isAntiAlias = true

            val r = Rect()
            tp.determineMaxTextSize(text, center.toFloat())
            // Takes one pixel off whatever size the previous call left on the paint, before the
            // glyph is measured.
            tp.textSize = tp.textSize - 1
            tp.getTextBounds(text, 0, text.length, r)
            val x = center.toFloat()
            // Centre alignment only handles x, so half the measured glyph height is added to the
            // baseline to centre the letter vertically. The division is an integer division.
            val y = center.toFloat() + r.height() / 2
            c.drawText(text, x, y, tp)
        } else {
            // draw finish flag icon in center
            var resIcon = BitmapFactory.decodeResource(
                context.resources,
                R.drawable.ic_sign_finish
            )

            resIcon = resIcon.colorized(color)

            // The flag gets a side of 1.5 times the centre, which is 75% of the marker. With a
            // centre of 30 that is 45 px.
            val iconReduceSize = (center * 1.5).toInt()
            val resizedResIcon = resIcon.createScaledBitmap(
                iconReduceSize, iconReduceSize
            )
            // Subtracting half the scaled size from the centre puts the flag in the middle. The
            // halves use integer division.
            c.drawBitmap(
                resizedResIcon,
                center.toFloat() - resizedResIcon.width / 2,
                center.toFloat() - resizedResIcon.height / 2,
                null
            )
        }

        return output
    }

    /**
     * Draws a translucent halo disc 25 dp across, an opaque disc of half that radius in the same
     * colour, and a white 2 dp ring on the inner disc's edge.
     */
    @JvmStatic
    @JvmOverloads
    fun createDot(
        context: Context,
        @ColorRes color: Int = R.color.oa_gray_3f
    ): Bitmap {
        val sideLength = dpToPxInt(context, 25f)
        val outerR = (sideLength / 2f).roundToInt()
        // At 2x density the side is 50 px, outerR is 25 and innerR rounds 12.5 up to 13.
        val innerR = (outerR / 2f).roundToInt()
        val strokeWidth = dpToPxInt(context, 2f).toFloat()

        val bitmap = OAGlide.get(context).bitmapPool.get(sideLength, sideLength, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint()

        paint.color = ContextCompat.getColor(context, color)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        // Setting paint.color also resets alpha, so the alpha of 50 out of 255 only holds because
        // it is set after the colour.
        paint.alpha = 50
        canvas.drawCircle(outerR.toFloat(), outerR.toFloat(), outerR.toFloat(), paint)
        paint.alpha = 255
        canvas.drawCircle(
            outerR.toFloat(),
            outerR.toFloat(),
            innerR.toFloat(),
            paint
        )

        // A stroke is centred on its path, so half of the white ring covers the inner disc's rim
        // and half lies outside it.
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.oa_white)
        paint.strokeWidth = strokeWidth
        canvas.drawCircle(
            outerR.toFloat(),
            outerR.toFloat(),
            innerR.toFloat(),
            paint
        )

        return bitmap
    }

    /**
     * radius is used as the full side length of the bitmap, and the circle radius is half of it.
     * For example, 40f gives a 40 by 40 bitmap with halfSize 20.
     */
    @JvmStatic
    fun createRing(context: Context, radius: Float): Bitmap {
        val strokeWidth = dpToPxInt(context, 1f).toFloat()
        val halfSize = (radius / 2f).roundToInt()
        val halfSizeF = halfSize.toFloat()

        val bitmap = OAGlide.get(context).bitmapPool.get(
            radius.toInt(),
            radius.toInt(),
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        val paint = Paint()

        paint.color = ContextCompat.getColor(context, R.color.oa_white)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        canvas.drawCircle(halfSizeF, halfSizeF, halfSizeF, paint)

        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.oa_gray_3f)
        paint.strokeWidth = strokeWidth
        // Shrinking the outline's radius by one stroke width keeps the whole grey stroke inside
        // the white disc. At 3x density and halfSize 20, the stroke is centred at 17 px.
        canvas.drawCircle(halfSizeF, halfSizeF, halfSizeF - strokeWidth, paint)

        return bitmap
    }

    /**
     * The when has no else branch, so it must name every MapIcon subtype, and a new subtype needs
     * a branch here.
     */
    private fun renderIcon(
        context: Context,
        icon: MapIcon,
        bitmapPool: BitmapPool,
        resource: Bitmap?
    ): Bitmap? {
        return when (icon) {
            is OoiMapIcon -> {
                // The OOI icon's iconColor becomes the square's fill colour, passed through the
                // parameter named pinColor.
                renderRoundedIcon(context, icon, bitmapPool, icon.iconColor, resource)
            }
            is TourMapIcon -> {
                renderRoundedIconFlat(context, icon, bitmapPool, icon.iconColor, resource)
            }
            is PinMapIcon -> {
                renderPin(context, icon, bitmapPool, icon.pinColor, icon.iconColor, resource)
            }
            is FramedMapIcon -> {
                renderFramedIcon(context, icon, bitmapPool, icon.color, resource)
            }
            is WaypointMapIcon -> {
                renderLabel(context, icon, bitmapPool, icon.text, resource)
            }
            is BlankMapIcon, is FixedSizeMapIcon -> {
                null
            }
        }
    }

    private fun renderLabel(
        context: Context,
        icon: MapIcon,
        bitmapPool: BitmapPool,
        text: String?,
        resource: Bitmap?
    ): Bitmap? {
        // A label has nothing to draw on without an image, so a null resource gives null.
        if (resource == null) return null

        val iconSize = getIconSize(context, icon)
        // An image larger than the icon size in either dimension is squeezed to a square of that
        // size. Smaller images are kept, so the output takes the image's own dimensions.
        val icon = if (resource.width > iconSize || resource.height > iconSize) {
            Bitmap.createScaledBitmap(resource, iconSize, iconSize, false)
        } else resource

        val bitmap = bitmapPool.get(icon.width, icon.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            isAntiAlias = true
        }
        val canvas = Canvas(bitmap)

        canvas.drawBitmap(icon, 0f, 0f, paint)

        paint.color = Color.WHITE
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            20f,
            context.resources.displayMetrics
        )
        // The text is centred horizontally with its baseline at about 77% of the height. A null
        // text draws nothing.
        canvas.drawText(
            text.orEmpty(),
            canvas.width / 2f,
            canvas.height / 1.3f,
            paint
        )

        return bitmap
    }

    /**
     * Fills the whole bitmap with a rounded square in the parsed colour, using colorAccent as the
     * fallback argument, then stretches the image into the middle 70%.
     */
    private fun renderRoundedIcon(
        context: Context,
        icon: MapIcon,
        bitmapPool: BitmapPool,
        pinColor: String?,
        resource: Bitmap?
    ): Bitmap {
        val iconSize = getIconSize(context, icon)
        val hexColor = ColorParser.asColor(pinColor, ContextCompat.getColor(context, R.color.colorAccent))

        val cornerRadius = dpToPxInt(context, 3f).toFloat()

        val bitmap = bitmapPool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = hexColor

        canvas.drawRoundRect(
            RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()),
            cornerRadius,
            cornerRadius,
            paint
        )

        resource?.let {
            // A null source rectangle scales the whole image into the target rectangle, whatever
            // its aspect ratio. At 120 px the image spans 18 to 102 on both axes.
            canvas.drawBitmap(
                resource,
                null,
                RectF(
                    canvas.width * 0.15f,
                    canvas.height * 0.15f,
                    canvas.width * 0.85f,
                    canvas.height * 0.85f
                ),
                paint
            )
        }

        return bitmap
    }

    /**
     * Draws exactly what renderRoundedIcon draws, step for step.
     */
    private fun renderRoundedIconFlat(
        context: Context,
        icon: MapIcon,
        bitmapPool: BitmapPool,
        pinColor: String?,
        resource: Bitmap?
    ): Bitmap {
        val iconSize = getIconSize(context, icon)
        val hexColor = ColorParser.asColor(pinColor, ContextCompat.getColor(context, R.color.colorAccent))

        val cornerRadius = dpToPxInt(context, 3f).toFloat()

        val bitmap = bitmapPool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = hexColor

        canvas.drawRoundRect(
            RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()),
            cornerRadius,
            cornerRadius,
            paint
        )

        resource?.let {
            canvas.drawBitmap(
                resource,
                null,
                RectF(
                    canvas.width * 0.15f,
                    canvas.height * 0.15f,
                    canvas.width * 0.85f,
                    canvas.height * 0.85f
                ),
                paint
            )
        }

        return bitmap
    }

    /**
     * Draws a circle on the top 70% of the bitmap, a small triangle under it, and a coloured dot
     * at the bottom. At 3x density this is 180 px, so circleHeight is 126, the stroke is 9 and
     * radius is 58.5.
     */
    private fun renderPin(
        context: Context,
        icon: MapIcon,
        bitmapPool: BitmapPool,
        pinColor: String?,
        iconColor: String?,
        resource: Bitmap?
    ): Bitmap {
        val iconSize = getIconSize(context, icon)
        val pinColor = ColorParser.asColor(pinColor, ContextCompat.getColor(context, R.color.colorAccent))

        val strokeWidth = dpToPxInt(context, 3f)

        val bitmap = bitmapPool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = pinColor

        val circleHeight = canvas.height * 0.7f
        val centerX = canvas.width / 2f
        val centerY = circleHeight / 2f
        // Taking off half the stroke keeps the later outline inside the bitmap, because 63 minus
        // 4.5 plus 4.5 reaches exactly the top edge.
        val radius = circleHeight / 2f - strokeWidth / 2f

        canvas.drawCircle(centerX, centerY, radius, paint)

        // Add image, restricted to shape
        resource?.let { bitmap ->
            // APPLY PORTERDUFF XFERMODE ON BACKGROUND IMAGE
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

            canvas.drawBitmap(
                bitmap,
                null,
                RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
                paint
            )
        }

        // Add outline
        val paintBorder = Paint().apply {
            color = pinColor
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth.toFloat()
        }

        val lineHeight = canvas.height * 0.05f

        val a = PointF(centerX - lineHeight / 2f, circleHeight)
        val b = PointF(centerX + lineHeight / 2f, circleHeight)
        // At 180 px the triangle runs from x 85.5 to 94.5 at y 126, with its tip at y 130.5.
        val c = PointF(centerX, circleHeight + lineHeight - strokeWidth / 2f)

        val path = Path()
        path.moveTo(a.x, a.y)
        path.lineTo(b.x, b.y)
        path.lineTo(c.x, c.y)
        path.lineTo(a.x, a.y)
        path.close()
        canvas.drawPath(path, paintBorder)

        canvas.drawCircle(centerX, centerY, radius, paintBorder)

        // Draw freshness dot
        val innerColor = Paint().apply {
            // If iconColor is not usable, the dot takes the colour of PositionAge.OLD through the
            // fallback argument.
            color = ColorParser.asColor(
                iconColor,
                ContextCompat.getColor(context, PositionAge.OLD.positionLogColorRes())
            )
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        val dotRadius = (canvas.height * 0.25f) / 2f
        // Putting the centre one radius above the bottom makes the dot touch the bottom edge. At
        // 180 px the radius is 22.5 and the centre is at y 157.5.
        val cY = (canvas.height - dotRadius)

        canvas.drawCircle(
            canvas.width / 2f,
            cY,
            dotRadius,
            innerColor
        )

        // The white ring's radius is reduced by half its stroke, so the ring stays inside the
        // filled dot.
        innerColor.style = Paint.Style.STROKE
        innerColor.color = ContextCompat.getColor(context, R.color.oa_white)
        innerColor.strokeWidth = dpToPxInt(context, 2f).toFloat()

        canvas.drawCircle(
            canvas.width / 2f,
            cY,
            dotRadius - innerColor.strokeWidth / 2f,
            innerColor
        )

        return bitmap
    }

    /**
     * Same as renderRoundedIcon, except the image fills the middle 90%. At 120 px it spans 6 to
     * 114.
     */
    private fun renderFramedIcon(
        context: Context,
        icon: MapIcon,
        bitmapPool: BitmapPool,
        pinColor: String?,
        resource: Bitmap?
    ): Bitmap {
        val iconSize = getIconSize(context, icon)
        val hexColor = ColorParser.asColor(pinColor, ContextCompat.getColor(context, R.color.colorAccent))

        val cornerRadius = dpToPxInt(context, 3f).toFloat()

        val bitmap = bitmapPool.get(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = hexColor

        canvas.drawRoundRect(
            RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()),
            cornerRadius,
            cornerRadius,
            paint
        )

        resource?.let {
            canvas.drawBitmap(
                resource,
                null,
                RectF(
                    canvas.width * 0.05f,
                    canvas.height * 0.05f,
                    canvas.width * 0.95f,
                    canvas.height * 0.95f
                ),
                paint
            )
        }

        return bitmap
    }

    /**
     * Runs renderIcon inside a Glide load, so the downloaded image becomes the resource drawn
     * inside the marker shape.
     */
    class MarkerTransformation(
        context: Context,
        private val mapIcon: MapIcon
    ) : BitmapTransformation() {

        /**
         * Keeping only the application context stops a cached transformation from holding an
         * Activity.
         */
        private val appContext = context.applicationContext

        override fun transform(
            bitmapPool: BitmapPool,
            toTransform: Bitmap,
            outWidth: Int,
            outHeight: Int
        ): Bitmap {
            // The result's size comes from getIconSize or from the image, not from outWidth and
            // outHeight. If renderIcon gives null, the loaded bitmap is returned unchanged.
            return when (mapIcon) {
                is BlankMapIcon, is FixedSizeMapIcon -> toTransform
                else -> renderIcon(appContext, mapIcon, bitmapPool, toTransform) ?: toTransform
            }
        }

        /**
         * The key combines the class ID with the icon's cache key and a fixed suffix. Changing the
         * suffix stops every result already in the disk cache from matching.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID_BYTES)
            val data = "${mapIcon.cacheKey(appContext)}-2300297"
            messageDigest.update(data.toByteArray(Key.CHARSET))
        }

        /**
         * equals and hashCode must agree with updateDiskCacheKey. Two transformations holding equal
         * icons are treated as the same transformation by Glide, so the icon's equality must cover
         * everything that affects rendering.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (javaClass != other?.javaClass) {
                return false
            }

            other as MarkerTransformation

            return mapIcon == other.mapIcon
        }

        override fun hashCode(): Int {
            return mapIcon.hashCode()
        }

        companion object {
            /**
             * Every disk cache key starts with these bytes, so the string must differ from the ID
             * of any other transformation.
             */
            private val ID_BYTES =
                "com.zendelix.showcase.map.content.MarkerFactory.MarkerTransformation".toByteArray(Key.CHARSET)
        }
    }
}
