/*
 * Holds the type, count and startIndex parameters of the user recommendation GET query, created
 * only through Builder. CommunityRecommendationsApi turns it into URL parameters and, through
 * newBlockQuery, into one copy per id block while paging. Type maps between the enum constant and
 * the raw string stored in the query.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

public class UserRecommendationsQuery private constructor(builder: Builder) :
    GetQuery(builder), IdBlockQuery<UserRecommendationsQuery> {

    /**
     * Maps the stored string through Type.from, so an unrecognised or missing value reads as null.
     */
    public val type: Type?
        get() = Type.from(getStringValue(ParameterName.TYPE.rawValue))

    override fun getCount(): Int = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Keeps type and every other stored parameter, replacing only count and startIndex;
     * CommunityRecommendationsApi calls this for each id block it pages.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): UserRecommendationsQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    internal enum class ParameterName(val rawValue: String) {
        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    /**
     * The single constant CHALLENGES is sent as the raw value challenge.
     */
    public enum class Type(public val rawValue: String) {
        CHALLENGES("challenge");

        public companion object {
            /**
             * Linear search over the constants; a null or unknown string matches none and returns
             * null.
             */
            public fun from(rawValue: String?): Type? =
                values().firstOrNull { it.rawValue == rawValue }
        }
    }

    public class Builder : GetQueryBuilder<Builder, UserRecommendationsQuery> {

        public constructor() : super()

        /**
         * Copy constructor used by newBuilder.
         */
        public constructor(query: UserRecommendationsQuery) :
            super(query)

        /**
         * Writes the raw value, so type(CHALLENGES) stores challenge; a null type passes null to
         * set.
         */
        public fun type(type: Type?): Builder {
            return set(ParameterName.TYPE.rawValue, type?.rawValue)
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun build(): UserRecommendationsQuery {
            return UserRecommendationsQuery(this)
        }

        override fun self(): Builder = this
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}
