package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Put on a page's back stack while the page shows the map over itself (NavigationRequest.showMap):
 * a view that lets touches through to the map below; going back closes the map again.
 */
class MapOverlayFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { isClickable = false }
}
