/*
 * Filter query fixed to the facility type. Both builder constructors set the facility type after
 * the superclass constructor, so a builder started from an existing query keeps it too.
 * newBlockQuery derives each block query through newBuilder, changing only count and start index.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#FACILITY}.
 */
public class FacilityFilterQuery
	extends FilterQuery
{
	private FacilityFilterQuery(final Builder builder) {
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
	public FacilityFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// Passes this as a FacilityFilterQuery, so the action's matching handle overload runs.
		action.handle(this);
	}

	/**
	 * The builder of {@link FacilityFilterQuery}; the type is always {@link FilterType#FACILITY}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, FacilityFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.FACILITY);
		}

		public Builder(final FacilityFilterQuery query) {
			super(query);
			// Set after super(query) so the copied settings cannot replace the facility type.
			type(FilterType.FACILITY);
		}

		@Override
		public FacilityFilterQuery build() {
			return new FacilityFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
