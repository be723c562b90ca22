/*
 * Hosts a type picker as a child fragment and turns its result into navigation: the picker reports
 * a selection back through onTypesSelected, which opens a search for the first chosen type, and
 * reports its closing through onFragmentClosed, which navigates back. The picker is added once
 * under a fixed tag so later view creations reuse it.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.picker.OoiTypePicker
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.openSearchType

/**
 * A fragment to pick an [OoiType].
 *
 */
class OoiPickerFragment : NavigationRequest(),
    OoiTypePicker.TypeSelectionListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_container_module_without_toolbar, inflater, container)

        // The tag lookup keeps a re-created view, for example after a configuration change, from
        // adding a second picker on top of the restored one; the commit is also skipped when
        // canExecuteTransaction() is false.
        if (childFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null && canExecuteTransaction()) {
            val fragment = OoiTypePicker.newInstance(
                emptySet(),
                false,
                true,
                emptySet()
            )

            childFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container, fragment,
                    FRAGMENT_TAG
                )
                .commit()
        }

        attachContent(layoutHolder.root)

        return layoutHolder.root
    }

    override fun onTypesSelected(fragment: OoiTypePicker, types: List<OoiType>?) {
        // Only the first type is used; a null or empty list, or a type SearchType.from maps to
        // null, does nothing.
        types?.firstOrNull()?.let { type ->
            SearchType.from(type)?.let { searchType -> openSearchType(this, searchType) }
        }
    }

    override fun onFragmentClosed(fragment: BaseFragment) {
        navigateBack()
    }

    companion object {

        private const val FRAGMENT_TAG = "ooi_picker_module_fragment"

        //region Companion methods

        @JvmOverloads
        @JvmStatic
        fun newInstance(title: String? = null): OoiPickerFragment {
            val argumentBundle = Bundle()
            // A null title leaves the bundle empty, but it is still set as the arguments.
            title?.let {
                argumentBundle.putString("module_title", it)
            }
            return OoiPickerFragment().apply {
                arguments = argumentBundle
            }
        }

        //endregion
    }
}
