/*
 * Represents a paged GET query whose two parameters, count and startIndex, are stored in the
 * GetQuery base under the raw keys held by ParameterName and read back as ints. Instances come
 * only from Builder.build(). newBlockQuery lets a pager ask for another block by passing this
 * query to a new Builder and then overriding both values.
 */
package com.zendelix.sdk.api.avalanchereport;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.paging.IdBlockQuery;

/**
 * Query for avalanche reports.
 */
public class AvalancheReportQuery extends GetQuery implements IdBlockQuery<AvalancheReportQuery> {

	/**
	 * Each constant carries the exact parameter key string, so getters and builder setters share
	 * one spelling per parameter.
	 */
	@SuppressWarnings("WeakerAccess")
	public enum ParameterName {

		COUNT("count"),
		START_INDEX("startIndex");

		public final String mRawValue;

		ParameterName(String rawValue) {
			mRawValue = rawValue;
		}
	}

	private AvalancheReportQuery(Builder builder) {
		super(builder);
	}

	@Override
	public int getCount() {
		return getIntValue(ParameterName.COUNT.mRawValue);
	}

	public int getStartIndex() {
		return getIntValue(ParameterName.START_INDEX.mRawValue);
	}

	/**
	 * Passes this query to a new Builder and then replaces count and startIndex. For example,
	 * newBlockQuery(20, 40) yields a query with count 20 and startIndex 40.
	 */
	@Override
	public AvalancheReportQuery newBlockQuery(int newCount, int newStartIndex) {
		return newBuilder()
			.count(newCount)
			.startIndex(newStartIndex)
			.build();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	/** Returns a new {@link Builder} instance. */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for avalanche report query.
	 */
	public static final class Builder extends GetQuery.GetQueryBuilder<Builder, AvalancheReportQuery> {

		public Builder() {}

		/**
		 * Hands the existing query to GetQueryBuilder, which newBuilder and newBlockQuery rely on.
		 */
		public Builder(AvalancheReportQuery query) {
			super(query);
		}

		/** Maximum number of results. */
		public Builder count(int count) {
			return set(ParameterName.COUNT.mRawValue, count);
		}

		/** Start index for paging results. */
		public Builder startIndex(int startIndex) {
			return set(ParameterName.START_INDEX.mRawValue, startIndex);
		}

		@Override
		public AvalancheReportQuery build() {
			return new AvalancheReportQuery(this);
		}

		/**
		 * Returns the concrete type so chained setters inherited from GetQueryBuilder keep
		 * returning Builder.
		 */
		@Override
		protected Builder self() {
			return this;
		}
	}

}
