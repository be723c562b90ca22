/*
 * Filter query fixed to the event type. Both builder constructors set the event type after the
 * superclass constructor, including the one that starts from an existing query. newBlockQuery
 * derives each block query through newBuilder, changing only count and start index.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#EVENT}.
 */
public class EventFilterQuery
	extends FilterQuery
{
	private EventFilterQuery(final Builder builder) {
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
	public EventFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		// The static type here is EventFilterQuery, so the action's overload for event queries is
		// chosen.
		action.handle(this);
	}

	/**
	 * The builder of {@link EventFilterQuery}; the type is always {@link FilterType#EVENT}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, EventFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.EVENT);
		}

		public Builder(final EventFilterQuery query) {
			super(query);
			// Applied after copying, so the event type wins over anything taken from the query.
			type(FilterType.EVENT);
		}

		@Override
		public EventFilterQuery build() {
			return new EventFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
