/*
 * Checks whether a fragment or an activity can still commit a fragment transaction. That requires
 * a live host whose fragment manager has neither saved its state nor been destroyed.
 */
@file:JvmName("FragmentTransactionKt")

package com.zendelix.showcase.framework.membership

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun Fragment.canExecuteTransaction(): Boolean =
        context != null && !isDetached && !isStateSaved && !childFragmentManager.isStateSaved && !childFragmentManager.isDestroyed

/** The same check, read as a property or passed the fragment. */
val Fragment.canExecuteTransaction: Boolean
    get() = canExecuteTransaction()

@JvmName("canExecuteTransactionFor")
fun canExecuteTransaction(fragment: Fragment): Boolean = fragment.canExecuteTransaction()

/**
 * The activity check tests only the activity itself and its support fragment manager.
 */
fun FragmentActivity.canExecuteTransaction(): Boolean =
        !isDestroyed && !supportFragmentManager.isStateSaved && !supportFragmentManager.isDestroyed
