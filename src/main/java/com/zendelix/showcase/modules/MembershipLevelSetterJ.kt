/*
 * A (User?) -> Unit singleton: invoking it resets the analytics counter with the user's membership
 * level, which is null when the user or the membership is null.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics

internal object MembershipLevelSetterJ : (User?) -> Unit {
    override fun invoke(user: User?) {
        setMembershipLevel(user)
    }

    /**
     * Passes the membership level, or null, to Analytics.resetCounter.
     */
    internal fun setMembershipLevel(user: User?) {
        Analytics.resetCounter(user?.membership?.level)
    }
}
