/*
 * Builds filter queries whose type is always STORY. Builders come from builder() or from
 * newBuilder(), and both set that type. newBlockQuery copies the query with a new count and start
 * index for paging, and apply forwards the query to an action's handle.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#STORY}.
 */
public class StoryFilterQuery
	extends FilterQuery
{
	private StoryFilterQuery(final Builder builder) {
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
	public StoryFilterQuery newBlockQuery(final int count, final int startIndex) {
		// For example, newBlockQuery(10, 30) returns a query with count 10 and start index 30 and
		// all other parameters from this one.
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		action.handle(this);
	}

	/**
	 * The builder of {@link StoryFilterQuery}; the type is always {@link FilterType#STORY}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, StoryFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.STORY);
		}

		public Builder(final StoryFilterQuery query) {
			super(query);
			type(FilterType.STORY);
		}

		@Override
		public StoryFilterQuery build() {
			return new StoryFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
