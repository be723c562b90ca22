/*
 * Filters the content of one type and loads the filter settings of a type. Ids come from the
 * filter path in blocks; filterIdsRequest stamps each answer with the query that produced it. The
 * paging methods join those id blocks with objects loaded through the contents module. Filter
 * settings use their own one-day default caching and a cache tag built from type, category and
 * quantity format.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.FilterModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.search.SearchIdListAnswer;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/**
 * Filters the content of one type ({@code filter}), and loads the filter settings of a type
 * ({@code filter/settings}). Objects of the found ids come from the contents module.
 */
public class FilterApi extends BaseApi implements FilterModule {

	public FilterApi(OABase oa, Configuration configuration) {
		super(oa, configuration);
	}

	@Override
	public BaseRequest<SearchIdListAnswer> findIds(FilterQuery query) {
		return findIds(query, null);
	}

	@Override
	public BaseRequest<SearchIdListAnswer> findIds(FilterQuery query, CachingOptions cachingOptions) {
		// Only the first block the query asks for; paging is left to findOoiSnippets and findOois.
		return filterIdsRequest(query, cachingOptions);
	}

	@Override
	public PageableRequest<OoiSnippet> findOoiSnippets(FilterQuery query) {
		return findOoiSnippets(query, null);
	}

	@Override
	public PageableRequest<OoiSnippet> findOoiSnippets(final FilterQuery query, final CachingOptions cachingOptions) {
		// query.getCount() sets the pager's block size; each block's ids come from
		// filterIdsRequest on a block copy of the query, then the contents module loads their
		// snippets.
		return RequestFactory.createChainedPagerRequest(query.getCount(),
			new Pager.DataProvider<OoiSnippet>() {
				@Override
				public BaseRequest<List<OoiSnippet>> provideRequest(List<String> ids) {
					return getOA().contents().loadOoiSnippets(ids, cachingOptions);
				}
			},
			new Pager.IdProvider<SearchIdListAnswer>() {
				@Override
				public BaseRequest<SearchIdListAnswer> provideRequest(int count, int startIndex) {
					return filterIdsRequest(query.newBlockQuery(count, startIndex), cachingOptions);
				}
			});
	}

	@Override
	public PageableRequest<OoiDetailed> findOois(FilterQuery query) {
		return findOois(query, null);
	}

	@Override
	public PageableRequest<OoiDetailed> findOois(final FilterQuery query, final CachingOptions cachingOptions) {
		// Same chain as findOoiSnippets, with detailed objects loaded per id block.
		return RequestFactory.createChainedPagerRequest(query.getCount(),
			new Pager.DataProvider<OoiDetailed>() {
				@Override
				public BaseRequest<List<OoiDetailed>> provideRequest(List<String> ids) {
					return getOA().contents().loadOois(ids, cachingOptions);
				}
			},
			new Pager.IdProvider<SearchIdListAnswer>() {
				@Override
				public BaseRequest<SearchIdListAnswer> provideRequest(int count, int startIndex) {
					return filterIdsRequest(query.newBlockQuery(count, startIndex), cachingOptions);
				}
			});
	}

	@Override
	public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String category, FilterQuery.QuantityFormat quantityFormat) {
		return loadFilterSettings(type, category, quantityFormat, null);
	}

	@Override
	public BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String category, FilterQuery.QuantityFormat quantityFormat, CachingOptions cachingOptions) {
		// Settings change rarely: one day, with a cache tag per type, category and format.
		CachingOptions options = (cachingOptions != null) ? cachingOptions : CachingOptions.builder()
			.maxStale((int) TimeUnit.DAYS.toSeconds(1))
			.policy(CachingOptions.Policy.UPDATE)
			.build();
		// The tag is set on a builder from newBuilder, so the caller's options get it as well;
		// with type value "tour" and null category and format, the tag ends in
		// ":settings:tour:null:null".
		options = options.newBuilder()
			.tag(FilterApi.class.getName() + ":settings:" + type.mRawValue + ":" + category + ":" + quantityFormat)
			.build();

		// type must not be null: both the tag and this parameter read its raw value.
		UriBuilder builder = getBaseUriBuilder()
			.appendPath("filter")
			.appendPath("settings")
			.appendQueryParameter(FilterQuery.ParameterName.TYPE.mRawValue, type.mRawValue);
		// Category and quantity format are sent only when given; with neither, the URL carries
		// only the type parameter.
		if (category != null) {
			builder.appendQueryParameter(FilterQuery.ParameterName.CATEGORIES.mRawValue, category);
		}
		if (quantityFormat != null) {
			builder.appendQueryParameter(FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue, quantityFormat.mRawValue);
		}

		return createBaseRequest(createHttpGet(builder), new TypeReference<Response<ContentsAnswer<FilterSetting>, FilterSetting>>() {
		}, options);
	}

	/**
	 * Loads one block of ids for the query; the answer remembers the query it was made for.
	 */
	protected BaseRequest<SearchIdListAnswer> filterIdsRequest(final FilterQuery query, final CachingOptions cachingOptions) {
		// appendAsParams puts the query's parameters, including count and start index, on the
		// filter path.
		Request request = createHttpGet(query.appendAsParams(getBaseUriBuilder().appendPath("filter")));
		BaseRequest<SearchIdListAnswer> answerRequest = RequestFactory.createSingleResultRequest(
			createBaseRequest(request, new TypeReference<Response<SearchIdListAnswer, SearchIdListAnswer>>() {
			}, cachingOptions));

		// usedQuery lets each block's answer carry the query it was made for, including its count
		// and start index.
		return new TransformRequest<SearchIdListAnswer, SearchIdListAnswer>(answerRequest) {
			@Override
			public SearchIdListAnswer to(SearchIdListAnswer data) {
				return data.newBuilder()
					.usedQuery(query)
					.build();
			}
		};
	}

	@Override
	public CachingOptions getDefaultCachingOptions() {
		// Fifteen minutes old at most, refreshed by the UPDATE policy.
		return CachingOptions.builder()
			.maxStale((int) TimeUnit.MINUTES.toSeconds(15))
			.policy(CachingOptions.Policy.UPDATE)
			.build();
	}
}
