/*
 * Holds the type, count and startIndex parameters of a GET query as raw key-value pairs, created
 * only through Builder. As an IdBlockQuery it can clone itself with a new count and start index,
 * letting a pager request the same query block by block.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

public class UserRecentlyQuery private constructor(builder: Builder) :
    GetQuery(builder), IdBlockQuery<UserRecentlyQuery> {

    /**
     * Reads the raw type string and maps it back through OoiType.from.
     */
    public val type: OoiType?
        get() = OoiType.from(getStringValue(ParameterName.TYPE.rawValue))

    override fun getCount(): Int = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Copies every parameter through newBuilder, including type, and overrides only the paging
     * pair, so count 10 and startIndex 30 give the same filter for a later block.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): UserRecentlyQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Raw parameter keys shared by the getters and the Builder setters, so reading and writing use
     * the same names.
     */
    internal enum class ParameterName(val rawValue: String) {
        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    public class Builder : GetQueryBuilder<Builder, UserRecentlyQuery> {

        public constructor() : super()

        /**
         * Starts from an existing query's values, which newBuilder relies on to carry parameters
         * over.
         */
        public constructor(query: UserRecentlyQuery) : super(query)

        /**
         * Stores the type's mRawValue, or passes null to set when no type is given.
         */
        public fun type(type: OoiType?): Builder {
            return set(ParameterName.TYPE.rawValue, type?.mRawValue)
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun build(): UserRecentlyQuery {
            return UserRecentlyQuery(this)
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
