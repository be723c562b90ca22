/*
 * Filter query fixed to the gastronomy type. Both builder constructors set the gastronomy type
 * after the superclass constructor, so a builder started from an existing query keeps it too.
 * newBlockQuery derives each block query through newBuilder, changing only count and start index.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#GASTRONOMY}.
 */
public class GastronomyFilterQuery
	extends FilterQuery
{
	private GastronomyFilterQuery(final Builder builder) {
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
	public GastronomyFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// Calls handle with this concrete class, so the action runs its overload for gastronomy
		// queries.
		action.handle(this);
	}

	/**
	 * The builder of {@link GastronomyFilterQuery}; the type is always {@link FilterType#GASTRONOMY}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, GastronomyFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.GASTRONOMY);
		}

		public Builder(final GastronomyFilterQuery query) {
			super(query);
			// Set after super(query) so the copied settings cannot replace the gastronomy type.
			type(FilterType.GASTRONOMY);
		}

		@Override
		public GastronomyFilterQuery build() {
			return new GastronomyFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
