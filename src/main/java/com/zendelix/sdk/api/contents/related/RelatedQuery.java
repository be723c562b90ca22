/*
 * Describes a paged query for content related to one object id. Every filter value is stored as a
 * named string parameter in the GetQuery base. The Builder writes those values and the getters
 * parse them back into enums and ints. build() demands an id, and newBlockQuery copies an existing
 * query with a new count and start index for paging.
 */
package com.zendelix.sdk.api.contents.related;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RelatedQuery extends GetQuery implements IdBlockQuery<RelatedQuery> {

	// -------------------------------------------------------------------------------------
	// region Enums
	// -------------------------------------------------------------------------------------

	public enum ParameterName {

		/**
		 * These raw strings are the parameter names that the builder writes and the getters read
		 * back.
		 */
		TYPE("type"),
		SORT_BY("sortBy"),
		COUNT("count"),
		START_INDEX("startIndex");

		public final String mRawValue;

		ParameterName(final String rawValue) {
			mRawValue = rawValue;
		}

	}

	public enum Type {
		ACCESSIBILITY_REPORTS("accessibilityReports"),
		CONDITIONS("conditions"),
		COMMENTS("comments"),
		REVIEWS("reviews"),
		QUESTIONS("questions"),
		COMMUNITY_IMAGES("communityImages"),
		TASKS("tasks"),
		CONTENT_ADS("contentAds"),
		CHALLENGES("challenges");

		public final String mRawValue;

		Type(final String rawValue) {
			mRawValue = rawValue;
		}

		/**
		 * Scans the constants in order. Any string that matches no raw value, null included,
		 * yields null rather than an exception.
		 */
		public static Type from(final String rawValue) {
			for (Type instance : values()) {
				if (instance.mRawValue.equals(rawValue)) {
					return instance;
				}
			}

			return null;
		}

	}

	public enum SortBy {

		LAST_MODIFIED_AT("lastModifiedAt"),
		CREATED_AT("createdAt");

		public final String mRawValue;

		SortBy(final String rawValue) {
			mRawValue = rawValue;
		}

		public static SortBy from(final String rawValue) {
			for (SortBy instance : values()) {
				if (instance.mRawValue.equals(rawValue)) {
					return instance;
				}
			}

			return null;
		}

	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

	public final String mId;

	private RelatedQuery(final Builder builder) {
		super(builder);

		mId = builder.mId;

		// A builder without id() always fails here, so every RelatedQuery instance holds a
		// non-null id.
		if (mId == null) {
			throw new IllegalArgumentException("id cannot be null");
		}
	}

	// -------------------------------------------------------------------------------------
	// region Query
	// -------------------------------------------------------------------------------------

	public Set<Type> getTypes() {
		// Each stored raw value is passed to Type.from, which yields null for strings that name no
		// constant.
		return getTypedValuesSet(
			ParameterName.TYPE.mRawValue,
			new StringParser<Type>()
			{
				@Override
				public Type parse(final String value) {
					return Type.from(value);
				}
			});
	}

	public SortBy getSortBy() {
		// An unset parameter or an unknown raw value both end up as null, because SortBy.from
		// matches neither.
		return SortBy.from(getStringValue(ParameterName.SORT_BY.mRawValue));
	}

	public int getCount() {
		return getIntValue(ParameterName.COUNT.mRawValue);
	}

	public int getStartIndex() {
		return getIntValue(ParameterName.START_INDEX.mRawValue);
	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------
	// region BuilderFor
	// -------------------------------------------------------------------------------------

	@Override
	public RelatedQuery newBlockQuery(final int count, final int startIndex) {
		// The copy keeps the id, types and sort order and replaces only the paging values. For
		// example, newBlockQuery(20, 40) gives the same query with count=20 and startIndex=40.
		RelatedQuery.Builder builder = new RelatedQuery.Builder(this);

		return builder.count(count)
			.startIndex(startIndex)
			.build();
	}

	public static Builder builder() {
		return new Builder();
	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------
	// region QueryBuilder
	// -------------------------------------------------------------------------------------

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public final static class Builder extends GetQueryBuilder<Builder, RelatedQuery> {

		private String mId;

		/**
		 * Create a new Builder. It will create a basic <code>RelatedQuery</code>
		 */
		public Builder() {
			super();

			// The id starts as null, so build() throws unless id() is called first.
			mId = null;
		}

		public Builder(final RelatedQuery query) {
			super(query);

			// Copying the id lets a derived builder build without calling id() again.
			mId = query.mId;
		}

		@Override
		protected Builder self() {
			return this;
		}

		/**
		 * The ID of the object.
		 */
		public Builder id(final String id) {
			mId = id;

			return self();
		}

		/**
		 * The types of related content.
		 *
		 * @see Type
		 */
		public Builder types(final Type... types) {
			// The varargs go into a HashSet, so duplicates collapse and their order is lost. A
			// null array is passed on as a null set.
			return types((types != null) ? new HashSet<>(Arrays.asList(types)) : null);
		}

		/**
		 * The types of related content.
		 *
		 * @see Type
		 */
		public Builder types(final Set<Type> types) {
			return set(
				ParameterName.TYPE.mRawValue,
				types,
				new UriBuilder.StringConverter<Type>()
				{
					@Override
					public String asString(final Type value) {
						// Each type is written to the parameter as its raw string, the form
						// Type.from parses back.
						return value.mRawValue;
					}
				});
		}

		/**
		 * Filter the response by type.
		 */
		public Builder type(final Type type) {
			return types((type != null) ? CollectionUtils.wrapInSet(type) : null);
		}

		/**
		 * The sort order of the content items.
		 *
		 * @see SortBy
		 */
		public Builder sortBy(final SortBy sortBy) {
			// The raw value is read directly, so sortBy must not be null.
			return set(ParameterName.SORT_BY.mRawValue, sortBy.mRawValue);
		}

		/**
		 * The number of content items to get.
		 */
		public Builder count(final int count) {
			return set(ParameterName.COUNT.mRawValue, count);
		}

		/**
		 * The index of the first content item to get.
		 */
		public Builder startIndex(final int startIndex) {
			return set(ParameterName.START_INDEX.mRawValue, startIndex);
		}

		@Override
		public RelatedQuery build() {
			// Throws IllegalArgumentException when no id was set.
			return new RelatedQuery(this);
		}

	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

}
