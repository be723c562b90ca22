/*
 * Holds an IdListAnswer together with the server's filter suggestions and the query used for the
 * request. Jackson creates it through the public constructor, which has no used query. The used
 * query is attached only through Builder, usually via newBuilder(), which carries over every field
 * of an existing answer. getContextData exposes the two extras under the public keys.
 */
package com.zendelix.sdk.api.search;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The id list of a search or filter request, with the server's {@code filterSuggestions} and the
 * query that was actually sent (after defaults were filled in). Both reach a pager as context data.
 */
@JsonDeserialize(as = SearchIdListAnswer.class)
public class SearchIdListAnswer
	extends IdListAnswer
{
	/**
	 * Context data key of the {@link GetQuery} used for the request.
	 */
	public static final String CONTEXT_DATA_KEY_USED_QUERY = "usedQuery";

	/**
	 * Context data key of the filter suggestions, a {@code FilterSuggestion[]}.
	 */
	public static final String CONTEXT_DATA_KEY_FILTER_SUGGESTIONS = "filterSuggestions";

	private final List<FilterSuggestion> mFilterSuggestions;
	private final GetQuery mUsedQuery;

	@JsonCreator
	public SearchIdListAnswer(@Nullable @JsonProperty("contents") List<IdObject> contents,
		@Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors,
		@Nullable @JsonProperty("totalCount") Integer totalCount,
		@Nullable @JsonProperty("startIndex") Integer startIndex,
		@Nullable @JsonProperty("filterSuggestions") List<FilterSuggestion> filterSuggestions)
	{
		// JSON has no used query, so it stays null until a Builder sets one.
		this(contents, errors, totalCount, startIndex, filterSuggestions, null);
	}

	private SearchIdListAnswer(List<IdObject> contents, List<BaseAnswer.Error> errors, Integer totalCount, Integer startIndex,
		List<FilterSuggestion> filterSuggestions, GetQuery usedQuery)
	{
		super(contents, errors, totalCount, startIndex);
		// The list is copied into a new ArrayList before CollectionUtils.removeNulls, so the
		// caller's list is left alone. A missing list stays null, which is kept apart from an
		// empty one.
		mFilterSuggestions = filterSuggestions != null ? CollectionUtils.removeNulls(new ArrayList<>(filterSuggestions)) : null;
		mUsedQuery = usedQuery;
	}

	@Nullable
	public List<FilterSuggestion> getFilterSuggestions()
	{
		return mFilterSuggestions;
	}

	@Nullable
	public GetQuery getUsedQuery()
	{
		return mUsedQuery;
	}

	@Nullable
	@Override
	public Map<String, Object> getContextData()
	{
		// Builds a new map on each call and never returns null. Each key is present only when its
		// value is non-null, so an answer with neither extra gives an empty map.
		Map<String, Object> contextData = new HashMap<>();
		if (mUsedQuery != null) {
			contextData.put(CONTEXT_DATA_KEY_USED_QUERY, mUsedQuery);
		}
		if (mFilterSuggestions != null) {
			// The suggestions are exposed as a FilterSuggestion[], not a List, as the key's
			// documentation states.
			contextData.put(CONTEXT_DATA_KEY_FILTER_SUGGESTIONS, mFilterSuggestions.toArray(new FilterSuggestion[0]));
		}
		return contextData;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public Builder newBuilder()
	{
		// The total count is carried over through numFound, which build() passes on as the
		// totalCount argument.
		return new Builder()
			.contents(getContents())
			.errors(getErrors())
			.numFound(getTotalCount())
			.startIndex(getStartIndex())
			.filterSuggestions(mFilterSuggestions)
			.usedQuery(mUsedQuery);
	}

	public static class Builder
	{
		private List<IdObject> mContents;
		private List<BaseAnswer.Error> mErrors;
		private Integer mNumFound;
		private Integer mStartIndex;
		private List<FilterSuggestion> mFilterSuggestions;
		private GetQuery mUsedQuery;

		public Builder contents(List<IdObject> contents)
		{
			mContents = contents;
			return this;
		}

		public Builder errors(List<BaseAnswer.Error> errors)
		{
			mErrors = errors;
			return this;
		}

		/**
		 * The size of the whole result.
		 */
		public Builder numFound(int numFound)
		{
			// Stored as the total count of the built answer, not as the size of contents.
			mNumFound = numFound;
			return this;
		}

		public Builder startIndex(int startIndex)
		{
			mStartIndex = startIndex;
			return this;
		}

		public Builder filterSuggestions(List<FilterSuggestion> filterSuggestions)
		{
			mFilterSuggestions = filterSuggestions;
			return this;
		}

		public Builder usedQuery(GetQuery usedQuery)
		{
			mUsedQuery = usedQuery;
			return this;
		}

		public SearchIdListAnswer build()
		{
			// The list goes through the private constructor, so it is copied and filtered there
			// just as in the Jackson path.
			return new SearchIdListAnswer(mContents, mErrors, mNumFound, mStartIndex, mFilterSuggestions, mUsedQuery);
		}
	}
}
