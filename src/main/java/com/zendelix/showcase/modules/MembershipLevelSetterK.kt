/*
 * A (User?) -> Unit singleton: invoking it records a counter value in analytics from the user's
 * membership level, which is null when the user or the membership is null.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics

internal object MembershipLevelSetterK : (User?) -> Unit {
    override fun invoke(user: User?) {
        setMembershipLevel(user)
    }

    /**
     * Passes the membership level, or null, to Analytics.trackCounterValue.
     */
    internal fun setMembershipLevel(user: User?) {
        Analytics.trackCounterValue(user?.membership?.level)
    }
}
