/*
 * Supplies paged leaderboard data for one challenge. A source exists only when the args carry an
 * "ooi_id" string; it is then a ChallengeLeaderboardPager built with that id, a fixed 30 and
 * "show_preview".
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle

import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.livedata.ChallengeLeaderboardPager
import com.zendelix.showcase.livedata.PagedLiveData

class ChallengeParticipantsLoaderFactory(application: Application) : BaseDataViewModel<ChallengeParticipant>(application) {

    override fun hasDataSource(args: Bundle?): Boolean {
        return args?.getString("ooi_id") != null
    }

    override fun createDataSource(args: Bundle?): PagedLiveData<ChallengeParticipant>? {
        val challengeId = args?.getString("ooi_id")

        return challengeId?.let {
            // A missing "show_preview" entry defaults to false.
            val showPreview = args.getBoolean("show_preview", false)
            ChallengeLeaderboardPager(getApplication<Application>(), 30, it, showPreview)
        }
    }
}
