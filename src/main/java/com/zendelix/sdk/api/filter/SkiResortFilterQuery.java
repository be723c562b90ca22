/*
 * Builds filter queries fixed to the SKIRESORT type. They are created only through the nested
 * Builder, because the query's constructor is private. Every builder, new or copied from a query,
 * sets that type. newBlockQuery reuses newBuilder() to page through results, and apply dispatches
 * to an action.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#SKIRESORT}.
 */
public class SkiResortFilterQuery
	extends FilterQuery
{
	private SkiResortFilterQuery(final Builder builder) {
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
	public SkiResortFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		action.handle(this);
	}

	/**
	 * The builder of {@link SkiResortFilterQuery}; the type is always {@link FilterType#SKIRESORT}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, SkiResortFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.SKIRESORT);
		}

		public Builder(final SkiResortFilterQuery query) {
			super(query);
			// Runs after the copy, so the builder's type is SKIRESORT whatever the copied
			// parameters held.
			type(FilterType.SKIRESORT);
		}

		@Override
		public SkiResortFilterQuery build() {
			return new SkiResortFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
