/*
 * Edits a basket: its long text and its publish state, plus an embedded list of the basket's
 * items. Edits to the long text go to the fragment's EditBasketViewModel through viewModel.edit.
 * Each loaded basket comes back through onOoiLoaded, which refreshes the text and switch and adds
 * the item snippet once. The snippet's action menu leads to a separate list module over the same
 * basket id. The layout comes from getLayoutRes, and the view created by the base class is wrapped
 * in a LayoutHolder to find the extra widgets.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.viewmodel.EditBasketViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.datasource.BasketOoiDataSource
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.toBuilder

class EditBasketFragment :
    BaseEditOoiFragment<Basket, Basket.Builder>(),
    Snippet.SnippetMenuListener {

    companion object {
        @JvmStatic
        fun create(ooiId: String? = null): EditBasketFragment {
            val fragment = EditBasketFragment()
            val args = Bundle()
            args.putInt("module_title_id", R.string.newList)
            if (ooiId != null) {
                args.putString("ooi_id", ooiId)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private var longTextEdit: EditText? = null
    private var publishSwitch: Switch? = null

    /**
     * The title is visible only when the "ooi_id" argument does not yield a basket id through
     * asBasketId. isDeleteVisible uses the same test.
     */
    override fun isTitleVisible(): Boolean =
        BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null

    override fun isDeleteVisible(): Boolean =
        BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same set serves as both the enter and the return transition, so the shared element
        // animates its bounds and transform together over 250 ms in both directions. Meanwhile the
        // scroll container fades in.
        val transition = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250L)

        sharedElementEnterTransition = transition
        sharedElementReturnTransition = transition
        enterTransition = Fade().addTarget(R.id.scroll_container)
    }

    override fun createViewModel(): EditOoiViewModel<Basket, Basket.Builder> {
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // outlives configuration changes.
        return ViewModelProvider(this).get(EditBasketViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        longTextEdit = holder.findViewById(R.id.edit_text_long)
        registerTextWatcher(longTextEdit, object : EditableTextWatcher() {
            override fun onTextEdited(editable: Editable) {
                // The lambda receives the builder and the current basket. It rebuilds the texts
                // from the basket's existing texts, so only the long text changes and the other
                // text fields are kept.
                viewModel.edit { builder: Basket.Builder, basket: Basket ->
                    builder.texts(basket.texts.toBuilder().longText(editable.toString()).build())
                }
            }
        })

        publishSwitch = holder.findViewById(R.id.switch_publish)
        registerCheckedListener(publishSwitch, createPublishSwitchListener())

        // With the community feature turned off in resources, the publish switch and its header
        // are hidden.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            holder.findViewById<View>(R.id.header_community)?.visibility = View.GONE
        }

        return holder.rootView
    }

    override fun onOoiLoaded(basket: Basket?) {
        // A null basket leaves every field as it is and adds no snippet.
        basket ?: return

        TextViewUtils.setTextIfNotFocused(longTextEdit, basket.texts?.long)

        // The switch is checked only for a PUBLISHED workflow. A missing meta or workflow leaves
        // it unchecked.
        publishSwitch?.isChecked = basket.meta?.workflow == Meta.WorkflowState.PUBLISHED

        if (resources.getBoolean(R.bool.dms__enabled)) {
            // This applies only when dms is enabled and isOwnedContent returns false. The switch
            // is enabled only if the permissions contain PUBLISH, and a missing meta or permission
            // set disables it. In every other case its enabled state is not touched.
            if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(basket)) {
                publishSwitch?.isEnabled = basket.meta?.permissions?.contains(Permission.PUBLISH) ?: false
            }
        }

        // Add the item snippets if the fragment is not yet available and transactions allowed
        if (childFragmentManager.findFragmentByTag("item_snippets_fragment") == null && canExecuteTransaction(this)) {
            // The data source is built from basket.id of the load that first adds the snippet.
            // Later loads find the tag and reuse that list.
            val listSnippet = Snippet.newBuilder()
                .setTitle(getString(R.string.list_entries))
                .setSnippetBuilder(
                    SnippetListFragment.newBuilder()
                        .setSwipeToRefresh(true)
                        .setNestedScrolling(true)
                        .setMaxVisibleItems(5)
                        .setDataSource(BasketOoiDataSource(basket.id))
                        .setBackgroundColor(R.color.oa_white)
                        .setShowCopyrights(false)
                        .setOrientation(0)
                        .setEmptyViewConfiguration(
                            EmptyViewConfig.newBuilder()
                                .title(getString(R.string.list_empty_title))
                                .text(getString(R.string.list_empty_text))
                                .build()
                        )
                        .setActionMenus(R.menu.delete_menu)
                )
                .build()

            // The tag must match the one looked up above, or every load would add another list.
            childFragmentManager.beginTransaction()
                .add(R.id.edit_basket_items_fragment_container, listSnippet, "item_snippets_fragment")
                .commit()
        }
    }

    override fun onSnippetMenu(snippet: Snippet) {
        // The basket is read from the view model's current LiveData value. Nothing happens until a
        // basket with a non-null id is loaded.
        val basket = viewModel.asLiveData().value
        if (basket != null) {
            val basketId = basket.id
            if (basketId != null) {
                val moduleFragment = SnippetListModuleFragment.newInstance(
                    getString(R.string.edit),
                    SnippetListFragment.newBuilder()
                        .setMaxVisibleItems(2)
                        .setDataSource(BasketOoiDataSource(basketId))
                        .setBackgroundColor(R.color.oa_white)
                        .setEmptyViewConfiguration(
                            EmptyViewConfig.newBuilder()
                                .title(getString(R.string.list_empty_title))
                                .text(getString(R.string.list_empty_text))
                                .build()
                        )
                        .setActionMenus(R.menu.delete_menu)
                )

                navigationDelegate.navigate(moduleFragment, null)
            }
        }
    }

    override fun onEditGeometry() {
        // No-op
    }

    override fun isStaticMapEnabled(): Boolean = false

    @LayoutRes
    override fun getLayoutRes(): Int = R.layout.layout_edit_basket
}
