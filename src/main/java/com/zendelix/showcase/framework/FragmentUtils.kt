/*
 * Exposes the membership fragment transaction check as a top-level function and as a static
 * method, both forwarding to that extension.
 */
package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction as canExecute

/** The framework.membership transaction check, passed the fragment. */
fun canExecuteTransaction(fragment: Fragment): Boolean = fragment.canExecute()

object FragmentUtils {
    object Transactions {
        @JvmStatic
        fun canExecuteTransaction(fragment: Fragment): Boolean = fragment.canExecute()
    }
}
