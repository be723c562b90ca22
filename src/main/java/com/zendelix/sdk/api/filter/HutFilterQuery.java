/*
 * Filter query fixed to the hut type. Both builder constructors set the hut type after the
 * superclass constructor, the copying one included. newBlockQuery derives each block query through
 * newBuilder, changing only count and start index.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#HUT}.
 */
public class HutFilterQuery
	extends FilterQuery
{
	private HutFilterQuery(final Builder builder) {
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
	public HutFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// Passes this as a HutFilterQuery, so the action's overload for huts is the one that runs.
		action.handle(this);
	}

	/**
	 * The builder of {@link HutFilterQuery}; the type is always {@link FilterType#HUT}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, HutFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.HUT);
		}

		public Builder(final HutFilterQuery query) {
			super(query);
			// Applied after copying, so the hut type always holds.
			type(FilterType.HUT);
		}

		@Override
		public HutFilterQuery build() {
			return new HutFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
