/*
 * Exposes the user profile from the repository manager's user profile repository, using its
 * default local id. Broadcasts for updates of any user profile ("*") and both sync-manager resets
 * are passed to the base loader. The constructor is private, so instances come only from the
 * holder companion.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.framework.ArgLazy
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User

class UserProfileLiveData private constructor(application: Application) : DataLoader<User>(
    application,
    RepositoryManager.instance(application).userProfile,
    null,
    UserProfileRepository.userProfileDefaultLocalId(),
    null,
    arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(
            Repository.Type.USER_PROFILE,
            "*"
        ),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
    )
) {

    /**
     * Overridden so this loader refuses sync in every case.
     */
    override fun isSyncAllowed(): Boolean {
        return false
    }

    /**
     * Runs block on a fresh builder made from data and returns the newly built User. The block
     * receives only the builder, never data itself.
     */
    override fun edit(data: User, block: (builder: OoiDetailedBuilder<*, *>) -> Unit): User {
        return data.newBuilder().apply(block).build()
    }

    companion object holder : ArgLazy<UserProfileLiveData, Application>(::UserProfileLiveData)
}
