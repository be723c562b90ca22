/*
 * Describes a query for a challenge's leaderboard. The required challenge ID is held as a field,
 * while showUsersPosition, startIndex and count are stored as named parameters under the raw names
 * from ParameterName. Instances come only from Builder. newBlockQuery copies the query through
 * Builder(this) and sets a new count and startIndex, so a pager can request the leaderboard in
 * blocks.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

public class ChallengeLeaderboardQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<ChallengeLeaderboardQuery> {

    public enum class ParameterName constructor(public val mRawValue: String) {
        SHOW_USERS_POSITION("showUsersPosition"),
        START_INDEX("startIndex"),
        COUNT("count")
    }

    /**
     * Construction fails with IllegalArgumentException when the builder has no challengeId. So
     * build() throws unless challengeId(...) was called or the builder was copied from a query.
     */
    public val challengeId: String = builder.challengeId ?: throw IllegalArgumentException("id must not be null")

    public fun showUsersPosition(): Boolean = getBoolean(ParameterName.SHOW_USERS_POSITION.mRawValue)

    public val startIndex: Int get() = getIntValue(ParameterName.START_INDEX.mRawValue)

    public override fun getCount(): Int = getIntValue(ParameterName.COUNT.mRawValue)

    override fun newBlockQuery(count: Int, startIndex: Int): ChallengeLeaderboardQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    public class Builder : GetQueryBuilder<Builder, ChallengeLeaderboardQuery> {

        internal var challengeId: String? = null

        public constructor() : super()

        // challengeId is kept outside the parameter set, so it is copied here explicitly.
        public constructor(query: ChallengeLeaderboardQuery) : super(query) {
            challengeId = query.challengeId
        }

        public fun challengeId(challengeId: String): Builder = apply {
            this.challengeId = challengeId
        }

        public fun showUsersPosition(showUsersPosition: Boolean): Builder =
            set(ParameterName.SHOW_USERS_POSITION.mRawValue, showUsersPosition)

        public fun count(count: Int): Builder = set(ParameterName.COUNT.mRawValue, count)

        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.mRawValue, startIndex)

        override fun build(): ChallengeLeaderboardQuery = ChallengeLeaderboardQuery(this)

        override fun self(): Builder = this
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
