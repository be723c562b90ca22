/*
 * Finds content related to one object in two stages: ids first, then the objects for those ids.
 * findIds first asks the related data source that the configured contents data source offers,
 * handing it the server-backed source, and asks the server when there is no such source or when it
 * answers null. The two paging methods wrap findIds in a chained pager: its id provider asks
 * findIds for each block through a block copy of the query, and its data provider loads the
 * objects of those ids from the contents module, both with the same caching options.
 */
package com.zendelix.sdk.api.contents.related;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import java.util.List;

/**
 * Content related to one object: {@code GET contents/{id}/related?type=&sortBy=&count=&startIndex=}
 * gives the ids, the contents module the objects. The data source of the configured contents
 * data source (if any) is asked first, for example to map local ids.
 */
public class RelatedApi extends BaseApi implements ContentsModule.RelatedModule {

	/**
	 * The server-backed source, one per instance; it is both the fallback and the source handed to
	 * an external data source.
	 */
	private final DataSource mRemoteDataSource = new RemoteDataSource();

	public RelatedApi(@NonNull OABase oa, @NonNull Configuration configuration) {
		super(oa, configuration);
	}

	@Override
	public BaseRequest<IdListResponse> findIds(@NonNull RelatedQuery query) {
		return findIds(query, null);
	}

	@Override
	public BaseRequest<IdListResponse> findIds(@NonNull final RelatedQuery query, @Nullable final CachingOptions cachingOptions) {
		ContentsModule.DataSource contentsDataSource = getConfiguration().getContentsDataSource();
		// Either the configured contents data source or its related source may be null; in both
		// cases the server is asked directly.
		DataSource externalDataSource = contentsDataSource != null ? contentsDataSource.getRelatedDataSource() : null;
		if (externalDataSource == null) {
			return mRemoteDataSource.loadIds(null, query, cachingOptions);
		}

		// The external request runs first; with then decides from its result whether the chain
		// ends there or goes on to the server.
		return new ChainedOptionalRequest<IdListResponse, IdListResponse>(externalDataSource.loadIds(mRemoteDataSource, query, cachingOptions)) {
			@Override
			public BaseRequest<IdListResponse> with(@Nullable IdListResponse result) {
				// Without an answer from the external source, the server is asked.
				return result != null ? RequestFactory.createResultRequest(result) : mRemoteDataSource.loadIds(null, query, cachingOptions);
			}
		};
	}

	@Override
	public PageableRequest<OoiSnippet> findOoiSnippets(@NonNull RelatedQuery query) {
		return findOoiSnippets(query, null);
	}

	@Override
	public PageableRequest<OoiSnippet> findOoiSnippets(@NonNull final RelatedQuery query, @Nullable final CachingOptions cachingOptions) {
		// Each id block comes from findIds, so the external source and its server fallback apply
		// to every page, not only the first.
		return RequestFactory.createChainedPagerRequest(query.getCount(),
			new Pager.DataProvider<OoiSnippet>() {
				@Override
				public BaseRequest<List<OoiSnippet>> provideRequest(List<String> ids) {
					// Turns one block of ids into snippets through the contents module, with the
					// caller's caching options.
					return getOA().contents().loadOoiSnippets(ids, cachingOptions);
				}
			},
			new Pager.IdProvider<IdListResponse>() {
				@Override
				public BaseRequest<IdListResponse> provideRequest(int count, int startIndex) {
					return findIds(query.newBlockQuery(count, startIndex), cachingOptions);
				}
			});
	}

	@Override
	public PageableRequest<OoiDetailed> findOois(@NonNull RelatedQuery query) {
		return findOois(query, null);
	}

	@Override
	public PageableRequest<OoiDetailed> findOois(@NonNull final RelatedQuery query, @Nullable final CachingOptions cachingOptions) {
		// Same chain as findOoiSnippets, but the data provider loads the detailed objects for each
		// id block.
		return RequestFactory.createChainedPagerRequest(query.getCount(),
			new Pager.DataProvider<OoiDetailed>() {
				@Override
				public BaseRequest<List<OoiDetailed>> provideRequest(List<String> ids) {
					return getOA().contents().loadOois(ids, cachingOptions);
				}
			},
			new Pager.IdProvider<IdListResponse>() {
				@Override
				public BaseRequest<IdListResponse> provideRequest(int count, int startIndex) {
					return findIds(query.newBlockQuery(count, startIndex), cachingOptions);
				}
			});
	}

	@Override
	public CachingOptions getDefaultCachingOptions() {
		// Like contents: up to 15 minutes stale, refreshed in the background.
		return CachingOptions.builder()
			.maxStale(15 * 60)
			.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
			.build();
	}

	/**
	 * Asks the server for the related ids of the query's object; the answer is read as an
	 * IdListResponse.
	 */
	private class RemoteDataSource implements DataSource {
		@Override
		public BaseRequest<IdListResponse> loadIds(@Nullable DataSource index, @NonNull RelatedQuery relatedQuery, @Nullable CachingOptions cachingOptions) {
			// Only server ids (digits) have related content on the server.
			if (!relatedQuery.mId.matches("[0-9]+")) {
				// A null result, not an empty list: for an id such as "abc12" no request is made,
				// and a chain that falls back here also ends with null.
				return RequestFactory.createResultRequest(null);
			}

			// appendAsParams adds the query's parameters to the contents/{id}/related path before
			// the GET is built.
			return RequestFactory.createSingleResultRequest(createBaseRequest(
				createHttpGet(relatedQuery.appendAsParams(getBaseUriBuilder()
					.appendPath("contents")
					.appendPath(relatedQuery.mId)
					.appendPath("related"))),
				new TypeReference<Response<IdListResponse, IdListResponse>>() {
				},
				cachingOptions));
		}
	}
}
