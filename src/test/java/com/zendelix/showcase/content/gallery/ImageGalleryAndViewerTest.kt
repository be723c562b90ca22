package com.zendelix.showcase.content.gallery

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zendelix.hohetauern.R
import com.zendelix.showcase.MainActivity
import com.zendelix.sdk.OAX
import com.zendelix.showcase.content.verbose.VerboseContentUtils
import com.zendelix.standin.StandInServer
import com.zendelix.standin.mapbox.MapboxRenderer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The gallery of an object (its images from the stand-in) opens as the detail page opens it; a tapped image opens the viewer, which pages on. */
@RunWith(RobolectricTestRunner::class)
class ImageGalleryAndViewerTest {

    @Test
    fun theGalleryShowsTheObjectsImagesAndTheViewerPagesThroughThem() {
        StandInServer.start()
        MapboxRenderer.install()
        val poi = OAX(RuntimeEnvironment.getApplication()).contents().loadPoi("3002").sync()!!
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }

        // as the detail page opens it (VerboseAction.OPEN_GALLERY)
        activity.showPage(ImageGalleryFragment.newInstance(VerboseContentUtils.getImages(poi)), null)
        shadowOf(Looper.getMainLooper()).idle()
        val grid = (page() as ImageGalleryFragment).requireView().findViewById<RecyclerView>(R.id.image_gallery_list)
        assertEquals(3, grid.adapter!!.itemCount)

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val viewer = (page() as ImageViewerFragment).requireView()
        val title = viewer.findViewById<TextView>(R.id.text_title)
        assertEquals("2 of 3: The middle fall", title.text.toString())
        viewer.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3 of 3: The lower fall", title.text.toString())
    }
}
