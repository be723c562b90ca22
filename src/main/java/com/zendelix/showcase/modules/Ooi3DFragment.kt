/*
 * Shows a web view URL for one ooi id, supplied by Ooi3DViewModel. onCreate gets the view model
 * and rejects arguments with no id. onActivityCreated asks the view model for the ooi and passes
 * each emitted value to setUrl. handleUrl reports which links fit a fixed route pattern.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.viewmodel.Ooi3DViewModel

/**
 * A ModuleFragment that shows the url provided by the view model for an ooi id in a webview.
 */
class Ooi3DFragment : ModuleFragment() {

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String, title: String): Ooi3DFragment {
            val args = Bundle().apply {
                putString("ooi_id", ooiId)
                putString("module_title", title)
            }
            return Ooi3DFragment().apply {
                arguments = args
            }
        }
    }

    private lateinit var viewModel: Ooi3DViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(Ooi3DViewModel::class.java)

        // Fails fast: an instance built without the ooi_id key throws here instead of showing an
        // empty view.
        if (arguments?.containsKey("ooi_id") != true) {
            throw IllegalArgumentException("Must not be started without id argument")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, even while
        // the fragment itself lives on.
        arguments?.getString("ooi_id")?.let { ooiId ->
            viewModel.loadOoi(ooiId, false).observe(viewLifecycleOwner) { js ->
                setUrl(js)
            }
        }
    }

    override fun handleUrl(url: String?): Boolean {
        val regex = "https?://(www|mobile).hikingportal.example/(\\w+)/r/(\\d+)".toRegex(RegexOption.IGNORE_CASE)
        return url != null && regex.containsMatchIn(url)
    }


}
