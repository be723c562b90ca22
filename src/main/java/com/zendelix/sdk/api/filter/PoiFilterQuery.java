/*
 * Builds filter queries whose type is always POI, created through the nested Builder. Both of its
 * constructors set that type. newBuilder() starts a builder from this query, newBlockQuery changes
 * only count and start index, and apply hands the query to an action.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#POI}.
 */
public class PoiFilterQuery
	extends FilterQuery
{
	private PoiFilterQuery(final Builder builder) {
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
	public PoiFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// The static type here is PoiFilterQuery, so Java picks the handle overload that is most
		// specific for that class.
		action.handle(this);
	}

	/**
	 * The builder of {@link PoiFilterQuery}; the type is always {@link FilterType#POI}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, PoiFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.POI);
		}

		public Builder(final PoiFilterQuery query) {
			super(query);
			type(FilterType.POI);
		}

		@Override
		public PoiFilterQuery build() {
			return new PoiFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
