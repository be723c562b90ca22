package com.zendelix.showcase.map.selection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.project.map.PayFeature
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.viewmodel.MapViewModel

/**
 * The map layer choice: base maps, styles and overlays of the user's map configuration
 * ([MapSelectionAdapter]). A pick is stored by the adapter and the map reloads; a locked item's
 * membership level, pay feature or help key goes to the host page (parent fragment or activity)
 * if it is a [MapSelectionAdapter.Listener], which offers the upgrade, purchase or help page.
 */
class MapLayerPresenter : BaseDialogFragment(), MapSelectionAdapter.Listener {

    private var adapter: MapSelectionAdapter? = null

    private val host: MapSelectionAdapter.Listener?
        get() = parentFragment as? MapSelectionAdapter.Listener ?: activity as? MapSelectionAdapter.Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val billing = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
        val selectionAdapter = MapSelectionAdapter(this, billing, this)
        adapter = selectionAdapter
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            this.adapter = selectionAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewModelProvider(requireActivity()).get(MapViewModel::class.java).mapSelector
            .observe(viewLifecycleOwner) { selector -> adapter?.setModel(selector) }
    }

    override fun onSelectionChanged(value: Boolean) {
        host?.onSelectionChanged(value)
    }

    override fun onAccessLevelSelected(i: Int) {
        host?.onAccessLevelSelected(i)
    }

    override fun onPayFeatureSelected(payFeature: PayFeature) {
        host?.onPayFeatureSelected(payFeature)
    }

    override fun onInfoIdSelected(infoId: String) {
        host?.onInfoIdSelected(infoId)
    }
}
