package com.zendelix.showcase.map

import android.view.View
import androidx.fragment.app.Fragment
import com.zendelix.showcase.framework.NavigationRequest

/**
 * Put on a page's back stack while the page shows the map over itself (NavigationRequest.showMap): the page's view
 * steps aside, so that the activity's map below shows and takes the touches, and the host tells the page
 * (PageHost.onMapShown); going back closes the map again and the page shows as it was (onMapHidden).
 */
class MapOverlayFragment : Fragment() {

    override fun onStart() {
        super.onStart()
        parentFragment?.view?.visibility = View.INVISIBLE
        (activity as? NavigationRequest.PageHost)?.onMapShown()
    }

    override fun onStop() {
        parentFragment?.view?.visibility = View.VISIBLE
        (activity as? NavigationRequest.PageHost)?.onMapHidden()
        super.onStop()
    }
}
