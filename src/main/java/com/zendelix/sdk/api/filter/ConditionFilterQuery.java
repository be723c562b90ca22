/*
 * Filter query fixed to the condition type. Both builder constructors set the condition type after
 * the superclass has done its work, so a builder started from an existing query keeps that type
 * too. newBlockQuery derives a block query through newBuilder, changing only count and start
 * index.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#CONDITION}.
 */
public class ConditionFilterQuery
	extends FilterQuery
{
	private ConditionFilterQuery(final Builder builder) {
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
	public ConditionFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// Calls handle with this concrete class, so the action runs its overload for condition
		// queries.
		action.handle(this);
	}

	/**
	 * The builder of {@link ConditionFilterQuery}; the type is always {@link FilterType#CONDITION}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, ConditionFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.CONDITION);
		}

		public Builder(final ConditionFilterQuery query) {
			super(query);
			// Set after super(query) so that this type always holds, whatever the copied query
			// carried.
			type(FilterType.CONDITION);
		}

		@Override
		public ConditionFilterQuery build() {
			return new ConditionFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
