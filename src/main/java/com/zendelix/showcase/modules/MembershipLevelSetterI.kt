package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics

internal object MembershipLevelSetterI : (User?) -> Unit {
    override fun invoke(user: User?) {
        setMembershipLevel(user)
    }

    /**
     * Passes the membership level to Analytics.trackCounter; it is null when the user or the
     * membership is null.
     */
    internal fun setMembershipLevel(user: User?) {
        Analytics.trackCounter(user?.membership?.level)
    }
}
