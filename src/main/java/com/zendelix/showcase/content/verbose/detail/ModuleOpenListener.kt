/*
 * Each click, on whatever view the listener is set on, sends the same action given at construction
 * to the fragment's dispatchAction; the clicked view itself is not inspected.
 */
package com.zendelix.showcase.content.verbose.detail

import android.view.View
import android.widget.RelativeLayout
import com.zendelix.showcase.content.verbose.VerboseAction

/**
 * Dispatches the given action to the fragment on click.
 */
internal class ModuleOpenListener(
    private val action: VerboseAction,
    private val fragment: AccommodationDetailsFragment,
    private val layout: RelativeLayout
) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.dispatchAction(action)
    }
}
