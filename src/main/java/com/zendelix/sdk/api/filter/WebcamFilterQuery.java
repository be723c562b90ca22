/*
 * Builds filter queries with the fixed type WEBCAM, through the nested Builder only. Each builder
 * sets the type on construction, including the one newBuilder() makes from an existing query.
 * newBlockQuery derives a paged copy, and apply dispatches the query to an action.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} for the type {@link FilterType#WEBCAM}.
 */
public class WebcamFilterQuery
	extends FilterQuery
{
	private WebcamFilterQuery(final Builder builder) {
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
	public WebcamFilterQuery newBlockQuery(final int count, final int startIndex) {
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	@Override
	public void apply(final FilterQueryAction action) {
		action.handle(this);
	}

	/**
	 * The builder of {@link WebcamFilterQuery}; the type is always {@link FilterType#WEBCAM}.
	 */
	public static class Builder
		extends FilterQueryBuilder<Builder, WebcamFilterQuery>
	{
		public Builder() {
			super();
			type(FilterType.WEBCAM);
		}

		public Builder(final WebcamFilterQuery query) {
			super(query);
			// Set after the parameters are copied, so the copy can't end up with a type other than
			// WEBCAM.
			type(FilterType.WEBCAM);
		}

		@Override
		public WebcamFilterQuery build() {
			return new WebcamFilterQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
