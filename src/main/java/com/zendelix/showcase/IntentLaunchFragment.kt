/*
 * Acts as a navigation step that starts the Intent kept in its arguments and then leaves again.
 * onCreateView inflates the module container with its toolbar and loading state view. onResume
 * performs the launch and then calls navigateBack.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.views.LoadingStateView

class IntentLaunchFragment : NavigationRequest() {

    private var loadingStateView: LoadingStateView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        initToolbar(layoutHolder.findView<Toolbar>(R.id.toolbar))
        loadingStateView = layoutHolder.findView(R.id.loading_state)
        markViewReady(layoutHolder.findView<View>(R.id.fragment_container))
        return layoutHolder.containerView
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume. If the activity is null or no Intent is stored, nothing is
        // started, and navigateBack is called in every case.
        arguments?.getParcelable<Intent>(ARG_INTENT)?.let { intent ->
            activity?.startActivity(intent)
        }

        navigateBack()
    }

    companion object {

        private const val ARG_INTENT = "intent"

    }

}
