package com.zendelix.showcase.framework.extensions

import androidx.fragment.app.Fragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction as canExecute

/** The framework.membership transaction check under its framework.extensions names. */
fun Fragment.canExecuteTransaction(): Boolean = canExecute()

val Fragment.fragmentTransactionAllowed: Boolean
    get() = canExecute()
