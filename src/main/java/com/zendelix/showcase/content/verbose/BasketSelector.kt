package com.zendelix.showcase.content.verbose

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.viewmodel.BasketViewModel
import com.zendelix.showcase.viewmodel.BasketViewModel.BasketStatus

/**
 * The bookmark dialog: lists the user's lists (baskets) and a "new list" entry; the picked one gets
 * the OOIs (one OOI is toggled, several are added, see [BasketViewModel.bookmarkOoi]). The host
 * (parent fragment or activity) hears of it as a [BasketAddListener].
 */
class BasketSelector : BaseDialogFragment() {

    interface BasketAddListener {
        fun onBasketAdded(selector: BasketSelector, basket: BasketSnippet, ooiIds: Set<String>)
    }

    private lateinit var viewModel: BasketViewModel
    private var baskets: List<BasketSnippet> = emptyList()
    private lateinit var names: ArrayAdapter<String>

    private val ooiIds: List<String> get() = requireArguments().getStringArrayList(ARG_IDS).orEmpty()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        viewModel = ViewModelProvider(this).get(BasketViewModel::class.java)
        names = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, mutableListOf(getString(R.string.new_list)))
        viewModel.getBaskets().observe(this) { resource ->
            when (resource.state) {
                BasketStatus.LOADED_BASKETS -> {
                    baskets = resource.data?.snippets.orEmpty()
                    names.clear()
                    names.add(getString(R.string.new_list))
                    names.addAll(baskets.map { it.title.orEmpty() })
                }
                BasketStatus.BOOKMARKED -> {
                    resource.data?.basket?.let { basket ->
                        ((parentFragment ?: activity) as? BasketAddListener)?.onBasketAdded(this, basket, ooiIds.toSet())
                    }
                    dismiss()
                }
                else -> Unit
            }
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_to_list)
            // A list item would dismiss the dialog at once (setAdapter): it stays until the list is updated.
            .setSingleChoiceItems(names, -1) { _, which ->
                val basket = baskets.getOrNull(which - 1)
                viewModel.bookmarkOoi(basket?.let { localId(it) }, if (basket == null) getString(R.string.new_list) else null, ooiIds)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * The list's local id, which BasketsRepository.updateItems takes: a list read by its backend id (as the query
     * gives them) carries none, so it is looked up.
     */
    private fun localId(basket: BasketSnippet): String? = SyncUtils.getLocalId(basket)
        ?: RepositoryManager.instance(requireContext()).mapBackendIdsToLocalIds(listOf(basket.id))[basket.id]
            ?.firstOrNull { Repository.Type.fromId(it) == Repository.Type.BASKETS }

    companion object {
        private const val ARG_IDS = "ooi_ids"

        @JvmStatic
        fun newInstance(ooiIds: List<String>) = BasketSelector().apply {
            arguments = Bundle().apply { putStringArrayList(ARG_IDS, ArrayList(ooiIds)) }
        }

        @JvmStatic
        fun newInstance(ooiId: String) = newInstance(listOf(ooiId))

        @JvmStatic
        fun newInstance(ooi: OoiSnippet) = newInstance(listOfNotNull(ooi.id))
    }
}
