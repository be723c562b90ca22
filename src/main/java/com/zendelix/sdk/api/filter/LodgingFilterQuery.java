/*
 * Filter query fixed to the lodging type. Both builder constructors set the lodging type after the
 * superclass constructor, including the one that starts from an existing query. newBlockQuery
 * derives each block query through newBuilder, changing only count and start index.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#LODGING}.
 */
public class LodgingFilterQuery
	extends FilterQuery
{
	private LodgingFilterQuery(final Builder builder) {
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
	public LodgingFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// Passes this as a LodgingFilterQuery, so the action's matching handle overload runs.
		action.handle(this);
	}

	/**
	 * The builder of {@link LodgingFilterQuery}; the type is always {@link FilterType#LODGING}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, LodgingFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.LODGING);
		}

		public Builder(final LodgingFilterQuery query) {
			super(query);
			// Applied after copying, so the lodging type always holds.
			type(FilterType.LODGING);
		}

		@Override
		public LodgingFilterQuery build() {
			return new LodgingFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
