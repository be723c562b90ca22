/*
 * Replaces id filtering with a search request whenever the query does not map to exactly one known
 * filter type. Otherwise it defers to FilterApi. The filter query is turned into a search query
 * whose suggestion kind depends on how many types it carries.
 */
package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.search.SearchIdListAnswer;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.api.search.SearchType;

import java.util.HashSet;
import java.util.Set;

/**
 * Enhanced filter.
 */
public class FilterApiX extends FilterApi {

	public FilterApiX(OABase oa, Configuration configuration) {
		super(oa, configuration);
	}

	@Override
	protected BaseRequest<SearchIdListAnswer> filterIdsRequest(final FilterQuery query, final CachingOptions cachingOptions) {
		// For a forwarded query, the search module's findIds gets the converted query with the
		// caller's caching options.
		if (shouldBeForwardedToSearchEndpoint(query)) {
			return getOA().search().findIds(convertQuery(query), cachingOptions);
		}

		return super.filterIdsRequest(query, cachingOptions);
	}

	private static SearchQuery convertQuery(final FilterQuery query) {
		// Copies the filter parameters into a search query and drops those the search query does
		// not know.
		SearchQuery searchQuery = SearchQuery.builder()
			.fillFrom(query)
			.dropUnknown()
			.build();

		Set<SearchType> types = searchQuery.getTypes();
		// Exactly one type asks for category suggestions. No types or several types ask for
		// content type suggestions.
		if ((types != null) && (types.size() == 1)) {
			return searchQuery.newBuilder()
				.suggestType(SearchQuery.SuggestType.CATEGORY)
				.build();
		}

		return searchQuery.newBuilder()
			.suggestType(SearchQuery.SuggestType.CONTENT_TYPE)
			.build();
	}

	private static boolean shouldBeForwardedToSearchEndpoint(final FilterQuery query) {
		Set<SearchType> types = new HashSet<>();

		// FilterQueryX holds a set of search types. A plain FilterQuery holds at most one filter
		// type, which is converted through asOoiType.
		if (query instanceof FilterQueryX) {
			FilterQueryX filterQueryX = (FilterQueryX) query;

			Set<SearchType> xTypes = filterQueryX.getTypes();
			if (xTypes != null) {
				types.addAll(xTypes);
			}
		} else {
			FilterType filterType = query.getType();
			if (filterType != null) {
				types.add(SearchType.from(filterType.asOoiType()));
			}
		}

		// Forwards when the count is not exactly one, or when the single type has no FilterType
		// counterpart. For example, two types give size 2, so the query is forwarded.
		return (types.size() != 1) ||
			(FilterType.from(types.iterator().next().asOoiType()) == null);
	}

}
