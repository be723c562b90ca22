/*
 * Builds filter queries of type TOUR. Both Builder constructors set that type, so a query made
 * with builder() or rebuilt through newBuilder() stays a TOUR query. newBlockQuery asks for
 * another block of results, and apply passes the query to an action.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#TOUR}.
 */
public class TourFilterQuery
	extends FilterQuery
{
	private TourFilterQuery(final Builder builder) {
		super(builder);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	@Override
	public TourFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// Passing this with static type TourFilterQuery makes overload resolution choose the
		// handle method that fits this class most specifically.
		action.handle(this);
	}

	/**
	 * The builder of {@link TourFilterQuery}; the type is always {@link FilterType#TOUR}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, TourFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.TOUR);
		}

		public Builder(final TourFilterQuery query) {
			super(query);
			type(FilterType.TOUR);
		}

		@Override
		public TourFilterQuery build() {
			return new TourFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
