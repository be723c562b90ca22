/*
 * Shows the user's My Map entries in a child SnippetListFragment, with a switch that sets the My
 * Map flag in MapContentLiveData and a label for the entry count. onCreateView reads the switch
 * state and adds the list fragment only when none is attached. It then registers navigation
 * callbacks on the list's container. Switch changes pass through UserFeatureGate before they are
 * written back, and each load of snippets decides whether the count label is shown.
 */
package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import com.zendelix.format.FormattedText
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.user.UserFeatureGate

class MyMapFragment : NavigationRequest(),
        CompoundButton.OnCheckedChangeListener,
        SnippetListFragment.SnippetsLoadedListener,
        SnippetListFragment.ItemClickListener {

    private var switchActive: Switch? = null
    private var countView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutHolder.inflate(R.layout.fragment_my_map, inflater, container)
        val childFragment = childFragmentManager.findFragmentById(R.id.fragment_container)

        switchActive = view.findView(R.id.switch_active) as Switch?
        switchActive?.also {
            val application = activity?.application
            // Without an attached application the switch starts unchecked, whatever the stored
            // setting is.
            val enabled = if (application != null) MapContentLiveData.getInstance(application).isMyMapEnabled else false
            it.isChecked = enabled
        }

        // The listener is attached after the initial isChecked assignment, so restoring the stored
        // state does not trigger onCheckedChanged.
        switchActive?.setOnCheckedChangeListener(this)

        countView = view.findView(R.id.text_count) as TextView?

        if (childFragment == null && canExecuteTransaction(this)) {
            // Created only when the container is empty, so a child fragment restored by the
            // fragment manager is not replaced. It is also created only when canExecuteTransaction
            // allows a commit.
            val myMapFragment = SnippetListFragment.newBuilder()
                    .setRepositoryQuery(MyMapRepositoryQuery.builder().build())
                    .setEmptyViewConfiguration(EmptyViewConfig.builder().text(getString(R.string.empty_list)).build())
                    .setActionMenus(R.menu.delete_menu)
                    .build()
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, myMapFragment)
                    .commit()
        }

        setNavigationCallbacks(view.findView(R.id.fragment_container))

        return view.containerView
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The access result arrives in a callback, so the captured isChecked is applied only once
        // access is confirmed.
        UserFeatureGate.observeMyMap(this) { userHasAccess: Boolean ->
            if (userHasAccess) {
                activity?.application?.also {
                    MapContentLiveData.getInstance(it).setMyMapEnabled(isChecked)
                }
            } else {
                val context = requireContext()
                if (PurchaseSettings.areProAccountUpgradesEnabled(context)) {
                    NavigationActions.showKnowledgeConfig(this, KnowledgePageFragment.Config(NavigationActions.HelpPage.MY_MAP))
                    // The listener is detached while unchecking. Otherwise setting isChecked would
                    // call onCheckedChanged again and repeat the access check and the help-page
                    // navigation.
                    switchActive?.setOnCheckedChangeListener(null)
                    switchActive?.isChecked = false
                    switchActive?.setOnCheckedChangeListener(this@MyMapFragment)
                } else {
                    // Here the switch keeps its new checked state, and nothing is written to
                    // MapContentLiveData.
                    Logger.warn(javaClass.name, "Users should not have the UI option to download items, please check this!")
                }
            }
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showChallengeDialog(fragment, snippet)
    }

    override fun onSnippetsLoaded(fragment: SnippetListFragment, result: LoadResult<OoiSnippet>) {
        // The label text is set only once, so later loads just toggle its visibility and keep the
        // first count.
        if (result.allElements.isNotEmpty()) {
            // Set this only if it is empty
            if (countView?.text.isNullOrBlank()) {
                countView?.apply {
                    val context = requireContext()
                    // The count is taken from the My Map repository rather than from the size of
                    // this result.
                    val repository = RepositoryManager.instance(requireContext()).myMap
                    val count = repository.count
                    text = FormattedText.createQuantity(context, R.plurals.entry_quantity, count).build()
                }
            }

            countView?.visibility = View.VISIBLE
        } else {
            countView?.visibility = View.GONE
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): MyMapFragment {
            return MyMapFragment()
        }
    }
}
