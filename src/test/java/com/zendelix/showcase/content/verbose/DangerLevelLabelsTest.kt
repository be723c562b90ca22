/*
 * Checks DangerLevelLabels.dangerLevelText against string resources, and renders an avalanche icon
 * through AvalancheIconLoaderFactory to check where its dark label pixels fall. The loader is
 * built by hand on a MultiModelLoaderFactory and its fetcher called directly, so the bitmap
 * arrives through the callback without a Glide request. GraphicsMode NATIVE makes Robolectric draw
 * real pixels, which the pixel counts need.
 */
package com.zendelix.showcase.content.verbose

import android.graphics.Bitmap
import android.graphics.Color
import com.bumptech.glide.Priority
import com.bumptech.glide.load.Options
import androidx.core.util.Pools
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage
import com.zendelix.sdk.utils.glide.AvalancheIconLoaderFactory
import com.zendelix.sdk.objects.ooi.DangerLevels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The avalanche danger level of a report reads as the text of its top level; a split danger icon shows its altitude whole. */
@RunWith(RobolectricTestRunner::class)
class DangerLevelLabelsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theTopLevelNamesTheDanger() {
        // With bottom 2 and top 3 the expected text is level 3's, so the top level picks the
        // label.
        val levels = DangerLevels.builder().bottom(2).top(3).build()
        assertEquals(context.getString(R.string.avalanche_dangerLevel_3), DangerLevelLabels.dangerLevelText(context, levels))
    }

    @Test
    fun aLevelOutsideTheScaleIsUnknown() {
        // Levels 0 and 0 must map to the unknown text.
        val levels = DangerLevels.builder().bottom(0).top(0).build()
        assertEquals(context.getString(R.string.unknown), DangerLevelLabels.dangerLevelText(context, levels))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAltitudeOfASplitDangerIconIsWrittenWholeInsideIt() {
        val icon = AvalancheIconImage.builder().bottom(2).top(3).altitudeString("7,218 ft").build()
        var bitmap: Bitmap? = null
        // The bitmap is read right after this call, so the test relies on loadData calling back
        // before it returns.
        AvalancheIconLoaderFactory().build(MultiModelLoaderFactory(Pools.SimplePool(1))).buildLoadData(icon, 96, 96, Options())!!.fetcher.loadData(Priority.NORMAL,
            object : DataFetcher.DataCallback<Bitmap> {
                override fun onDataReady(data: Bitmap?) { bitmap = data }
                override fun onLoadFailed(e: Exception) {}
            })
        // Counts pixels in column x over rows 0 to 47 that are mostly opaque with red and green
        // below 96; an opaque black pixel counts, a transparent one does not.
        val black = { x: Int -> (0 until 48).count { y -> bitmap!!.getPixel(x, y).let { Color.alpha(it) > 128 && Color.red(it) < 96 && Color.green(it) < 96 } } }
        // the label is drawn, and no stroke of it reaches the icon's sides (it ran off the right side, cut to "7,2")
        assertTrue((0 until 96).sumOf(black) > 0)
        // Columns 0, 1, 94 and 95 are the two outermost pixel columns on each side of the 96-pixel
        // icon.
        assertEquals(0, black(0) + black(1) + black(94) + black(95))
    }
}
