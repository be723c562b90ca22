package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2

internal object MembershipLevelSetterJ : (User?) -> Unit {
    override fun invoke(user: User?) {
        setMembershipLevel(user)
    }

    /**
     * Passes the membership level, or null, to Analytics2.resetCounter.
     */
    internal fun setMembershipLevel(user: User?) {
        Analytics2.resetCounter(user?.membership?.level)
    }
}
