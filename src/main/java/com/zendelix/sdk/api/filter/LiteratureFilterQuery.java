/*
 * Filter query fixed to the literature type. Both builder constructors set the literature type
 * after the superclass constructor, so a builder started from an existing query keeps it too.
 * newBlockQuery derives each block query through newBuilder, changing only count and start index.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#LITERATURE}.
 */
public class LiteratureFilterQuery
	extends FilterQuery
{
	private LiteratureFilterQuery(final Builder builder) {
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
	public LiteratureFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// Calls handle with this concrete class, so the action runs its overload for literature
		// queries.
		action.handle(this);
	}

	/**
	 * The builder of {@link LiteratureFilterQuery}; the type is always {@link FilterType#LITERATURE}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, LiteratureFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.LITERATURE);
		}

		public Builder(final LiteratureFilterQuery query) {
			super(query);
			// Set after super(query) so the copied settings cannot replace the literature type.
			type(FilterType.LITERATURE);
		}

		@Override
		public LiteratureFilterQuery build() {
			return new LiteratureFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
