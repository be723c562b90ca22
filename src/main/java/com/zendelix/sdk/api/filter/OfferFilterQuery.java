/*
 * Builds filter queries whose type is always OFFER. Both Builder constructors set the type, so
 * queries made by builder() and copies made by newBuilder() keep it. newBlockQuery derives another
 * page of the same query, and apply passes this query to an action.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#OFFER}.
 */
public class OfferFilterQuery
	extends FilterQuery
{
	private OfferFilterQuery(final Builder builder) {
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
	public OfferFilterQuery newBlockQuery(final int count, final int startIndex) {
		// Starts from this query's parameters and changes only the block. For example,
		// newBlockQuery(20, 40) yields count 20 and start index 40, with the rest unchanged.
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		action.handle(this);
	}

	/**
	 * The builder of {@link OfferFilterQuery}; the type is always {@link FilterType#OFFER}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, OfferFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.OFFER);
		}

		public Builder(final OfferFilterQuery query) {
			super(query);
			type(FilterType.OFFER);
		}

		@Override
		public OfferFilterQuery build() {
			return new OfferFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
