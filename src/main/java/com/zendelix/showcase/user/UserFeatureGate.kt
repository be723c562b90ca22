/*
 * Answers membership and feature questions about the current user. The observe methods read the
 * user from CurrentUserViewModel through observeOnce and pass a value derived from it to a
 * callback. The other methods compute the same answers at once from a User already in hand.
 * BaseFragment overloads observe on safeViewLifecycleOwner, and BaseDialogFragment overloads
 * observe on lifecycleHolder. A detached fragment gets no callback at all, so a caller must not
 * wait for one.
 */
package com.zendelix.showcase.user

import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.membership.isProPlusUser
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.viewmodel.CurrentUserViewModel

/**
 * Helper for user and membership states
 */
object UserFeatureGate {

    @JvmStatic
    fun observeUser(fragment: BaseFragment, callback: (user: User?) -> Unit) {
        // This early return also skips the callback of each method that delegates here:
        // observeHasUser, observeOfflineStorage and observeMyMap.
        if (fragment.isDetached) {
            return
        }
        val viewModel = CurrentUserViewModel.forFragment(fragment)
        // The user is passed through unchanged, null included.
        viewModel.observeOnce(fragment.safeViewLifecycleOwner) { user: User? ->
            callback(user)
        }
    }

    @JvmStatic
    fun observeHasUser(fragment: BaseFragment, callback: (result: Boolean) -> Unit) {
        // Maps the user to a Boolean, so a null user gives false.
        observeUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observeProUser(fragment: BaseFragment, callback: (proUser: User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        val viewModel = CurrentUserViewModel.forFragment(fragment)
        viewModel.observeOnce(fragment.safeViewLifecycleOwner) { user ->
            val proUser = if (user?.membership?.isProUser() == true) user else null
            callback(proUser)
        }
    }

    @JvmStatic
    fun observeHasProUser(fragment: BaseFragment, callback: (result: Boolean) -> Unit) {
        // Maps the user to a Boolean; a null result, whether from a null user or a non-pro user,
        // gives false.
        observeProUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observeMember(fragment: BaseFragment, callback: (user: User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        val viewModel = CurrentUserViewModel.forFragment(fragment)
        viewModel.observeOnce(fragment.safeViewLifecycleOwner) { user ->
            val proPlusUser = if (user?.membership?.isProPlusUser() == true) user else null
            callback(proPlusUser)
        }
    }

    @JvmStatic
    fun observeHasMember(fragment: BaseFragment, callback: (result: Boolean) -> Unit) {
        observeMember(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observeOfflineStorage(fragment: BaseFragment, callback: (result: Boolean) -> Unit) {
        observeUser(fragment) { user ->
            val withOfflineStorage = when {
                user?.membership?.isProUser() == true -> true
                user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true -> true
                else -> false
            }
            callback(withOfflineStorage)
        }
    }

    @JvmStatic
    fun observeMyMap(fragment: BaseFragment, callback: (result: Boolean) -> Unit) {
        observeUser(fragment) { user ->
            val withMyMap = when {
                user?.membership?.isProUser() == true -> true
                user?.featureFlags?.contains(FeatureFlag.MY_MAP) == true -> true
                else -> false
            }
            callback(withMyMap)
        }
    }

    @JvmStatic
    fun observeUser(fragment: BaseDialogFragment, callback: (user: User?) -> Unit) {
        // Same as the BaseFragment overload, except that it observes on lifecycleHolder.
        if (fragment.isDetached) {
            return
        }
        val viewModel = CurrentUserViewModel.forFragment(fragment)
        viewModel.observeOnce(fragment.lifecycleHolder) { user: User? ->
            callback(user)
        }
    }

    @JvmStatic
    fun observeHasUser(fragment: BaseDialogFragment, callback: (result: Boolean) -> Unit) {
        observeUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun observeProUser(fragment: BaseDialogFragment, callback: (proUser: User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        val viewModel = CurrentUserViewModel.forFragment(fragment)
        // Same pro filter as the BaseFragment overload, observed on lifecycleHolder.
        viewModel.observeOnce(fragment.lifecycleHolder) { user ->
            val proUser = if (user?.membership?.isProUser() == true) user else null
            callback(proUser)
        }
    }

    @JvmStatic
    fun observeHasProUser(fragment: BaseDialogFragment, callback: (result: Boolean) -> Unit) {
        observeProUser(fragment) { user ->
            callback(user != null)
        }
    }

    @JvmStatic
    fun isPro(user: User?): Boolean {
        // Comparing with true turns a null user or null membership into false.
        return when {
            user?.membership?.isProUser() == true -> true
            else -> false
        }
    }

    @JvmStatic
    fun isMember(user: User?): Boolean {
        return when {
            user?.membership?.isProPlusUser() == true -> true
            else -> false
        }
    }

    @JvmStatic
    fun hasOfflineStorage(user: User?): Boolean {
        // Either true branch gives true, so the order only decides which check runs first;
        // observeOfflineStorage applies this same rule.
        return when {
            user?.membership?.isProUser() == true -> true
            user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) == true -> true
            else -> false
        }
    }

    @JvmStatic
    fun hasMyMap(user: User?): Boolean {
        // The same rule as hasOfflineStorage, with MY_MAP; observeMyMap applies this same rule.
        return when {
            user?.membership?.isProUser() == true -> true
            user?.featureFlags?.contains(FeatureFlag.MY_MAP) == true -> true
            else -> false
        }
    }
}
