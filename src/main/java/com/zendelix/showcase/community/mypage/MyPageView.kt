/*
 * Contract for the My Page view: it takes an optional action listener and renders content from the
 * SDK, image loader, formatter, a nullable user and sync status.
 */
package com.zendelix.showcase.community.mypage

import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User

interface MyPageView {

    fun setActionListener(listener: MyPageActionListener?)

    fun showContent(
            oax: OAX,
            glideRequests: GlideRequests,
            formatter: FormatterFactory,
            currentUser: User?,
            syncStatus: SyncStatus
    )
}
