package com.zendelix.showcase.content.gallery

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.VideoInfo
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.tap
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The gallery of an object (its images from the stand-in) opens from its detail page; a tapped image opens the viewer,
 * which pages on. The detail page's photo fills its header, with the image count and the photo credit over it.
 */
@RunWith(RobolectricTestRunner::class)
class ImageGalleryAndViewerTest {

    @Test
    fun theGalleryShowsTheObjectsImagesAndTheViewerPagesThroughThem() {
        startStandIns()
        val activity = startApp()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }

        // the detail page of the Krimml Waterfalls: a tap on its image opens the gallery (VerboseAction.OPEN_GALLERY)
        val details = ContentRequests.forId("3002", OoiType.POI)
        activity.showPage(details, null)
        idleUntil { details.detailed != null }
        details.requireView().findViewById<ViewGroup>(R.id.ooi_detail_modules).getChildAt(0).let { it as OoiPrimaryImageView }.performClick()
        idle()
        val grid = (page() as ImageGalleryFragment).requireView().findViewById<RecyclerView>(R.id.image_gallery_list)
        assertEquals(3, grid.adapter!!.itemCount)

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        val viewer = (page() as ImageViewerFragment).requireView()
        val title = viewer.findViewById<TextView>(R.id.text_title)
        assertEquals("2 of 3: The middle fall", title.text.toString())
        viewer.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        idle()
        assertEquals("3 of 3: The lower fall", title.text.toString())
    }

    /** On a screen narrower than one preview (300 dp and its margins) the gallery shows the images in one column (it threw). */
    @Test
    @Config(qualifiers = "w300dp")
    fun onANarrowScreenTheGalleryShowsTheImagesInOneColumn() {
        startStandIns()
        val activity = startApp()
        val details = ContentRequests.forId("3002", OoiType.POI)
        activity.showPage(details, null)
        idleUntil { details.detailed != null }
        details.requireView().findViewById<ViewGroup>(R.id.ooi_detail_modules).getChildAt(0).performClick()
        idle()
        val gallery = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as ImageGalleryFragment
        assertEquals(3, gallery.requireView().findViewById<RecyclerView>(R.id.image_gallery_list).adapter!!.itemCount)
    }

    /**
     * Großglockner's page: a finger's tap on its photo opens the viewer with the photo and its audio guide's control, and
     * Back returns to the page (the page change threw: a fade of the platform's over the pages put a child back into the
     * page's hidden page dots).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPagesPhotoOpensTheViewerWithItsAudioGuide() {
        startStandIns()
        val activity = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://poi/3001")))
        val page = activity.currentPage as ContentRequests
        idleUntil { page.detailed != null }
        val header = views(page.view).single { it is OoiPrimaryImageView }
        idleUntil(tick = 300) { (views(header).first { it.id == R.id.ooi_image_slider_page_image } as ImageView).drawable?.intrinsicWidth ?: 0 > header.width / 2 }
        tap(header)
        val viewer = { (activity.currentPage as? ImageViewerFragment)?.view }
        val photo = { views(viewer()).filterIsInstance<PhotoView>().firstOrNull { it.isShown && it.drawable != null } }
        idleUntil(tick = 300) { photo() != null && viewer()!!.findViewById<View>(R.id.audio_player_control_view).isShown }
        assertEquals("1 of 1: Großglockner: the summit", viewer()!!.findViewById<TextView>(R.id.text_title).text.toString())
        assertTrue(photo() != null && "Großglockner: the summit" in texts(viewer()!!.findViewById(R.id.audio_guide_content)))
        activity.onBackPressed()
        idleUntil(tick = 300) { activity.currentPage === page && page.view?.isShown == true }
        assertTrue(activity.currentPage === page)
    }

    @Test
    fun aDetailPagesPhotoFillsItsHeaderUnderItsCountAndCredit() {
        startStandIns()
        val page = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://poi/3002"))).currentPage as ContentRequests
        idleUntil { page.detailed != null }
        idle()
        val header = views(page.view).single { it is OoiPrimaryImageView }
        val photo = views(header).first { it.id == R.id.ooi_image_slider_page_image }
        assertEquals(header.width, photo.width)
        assertEquals(header.height, photo.height)
        // the image count and the credit lie over the photo, whole (0 px high under the pager before)
        for (id in listOf(R.id.primary_image_text_image_count, R.id.primary_image_text_author)) {
            val text = header.findViewById<TextView>(id)
            assertTrue(text.isShown && text.height >= text.lineHeight && text.bottom <= header.height)
        }
        assertEquals("Photo: Lena Moser", header.findViewById<TextView>(R.id.primary_image_text_author).text.toString())
        // the photo itself, from the stand-in (the 48 dp placeholder stayed: it answered 404 for the POI's images)
        assertTrue(idleUntil { ((photo as ImageView).drawable?.intrinsicWidth ?: 0) > header.width / 2 })
    }

    /**
     * A video's tile in the media gallery (mode 3) shows the play icon in its middle and the small video icon apart (the
     * small icon was set on the overlay itself and replaced the play icon).
     */
    @Test
    fun aVideosTileShowsThePlayIconAndTheVideoIconApart() {
        startStandIns()
        val activity = startApp()
        val tile = OoiSnippetView(activity, OoiType.IMAGE, 3, true, true, false)
        tile.bindSnippet(OAX(activity), OAGlide.with(activity), FormatterFactory.of(activity),
            ImageSnippet.Builder().id("9001").title("The falls").videoInfo(VideoInfo.builder().youtubeId("yt1").build()).build())
        val overlay = tile.findViewById<ImageView>(R.id.image_overlay)
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, shadowOf(overlay.drawable).createdFromResId)
        assertEquals(R.drawable.ic_video_white_16dp, shadowOf(tile.findViewById<ImageView>(R.id.image_overlay_icon).drawable).createdFromResId)
    }
}
