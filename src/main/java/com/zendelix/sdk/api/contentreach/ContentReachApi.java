/*
 * Builds content reach requests: it loads reach reports by id and posts tracking aspects.
 * loadReport first asks a data source from the configuration, if one is set, and passes it the
 * remote source. When that source yields a null report, the inner remote source issues a GET to
 * reach/<id>. track removes invalid aspects from the caller's list, converts the rest to a JSON
 * array with the shared validating mapper, and POSTs it to tracing/aspect. When no HTTP call is
 * made, a ResultRequest carries the immediate answer.
 */
package com.zendelix.sdk.api.contentreach;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentReachModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.EmptyAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.contentreach.ContentReachAspect;
import com.zendelix.sdk.objects.contentreach.ContentReachReport;

import java.util.Iterator;
import java.util.List;

import okhttp3.Request;

public class ContentReachApi extends BaseApi implements ContentReachModule {

	/**
	 * Created once in the constructor. It serves as the fallback for every loadReport call and is
	 * handed to the configured data source as its skip source.
	 */
	private final DataSource mRemoteDataSource;

	public ContentReachApi(OABase oa, Configuration configuration) {
		super(oa, configuration);

		mRemoteDataSource = new RemoteDataSource();
	}

	// DataSource

	private class RemoteDataSource implements DataSource {

		@Override
		public BaseRequest<ContentReachReport> loadReport(final DataSource skipDataSource, final String id, final CachingOptions cachingOptions) {
			// Only ids made entirely of digits reach the server. For example, "123" becomes GET
			// reach/123, while "abc" or an empty string fails the pattern.
			if (id.matches("[0-9]+")) {
				return RequestFactory.createSingleResultRequest(
					createBaseRequest(
						createReachesRequest(id),
						new TypeReference<Response<ContentsAnswer<ContentReachReport>, ContentReachReport>>()
						{
						},
						cachingOptions));
			}

			// Non-numeric ids get a null report at once, with no network call.
			return new ResultRequest<>((ContentReachReport) null);
		}
	}

	// Public API

	@Override
	public CachingOptions getDefaultCachingOptions() {
		// Gives a max stale value of 15 * 60 = 900 with background updating. track uses these
		// options, but loadReport(id) passes null instead of them.
		return CachingOptions.builder()
			.maxStale(15 * 60)
			.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
			.build();
	}

	@Override
	public BaseRequest<Boolean> track(final List<ContentReachAspect> aspects) {
		// An empty list answers false without building a request.
		if (aspects.isEmpty()) {
			return new ResultRequest<>(false);
		}

		// Filter incomplete data
		for (Iterator<ContentReachAspect> iterator = aspects.iterator(); iterator.hasNext(); ) {
			// Removal goes through the iterator and changes the caller's list in place, so the
			// list must support remove(); a fixed-size or unmodifiable list throws
			// UnsupportedOperationException here.
			if (!iterator.next().isValid()) {
				iterator.remove();
			}
		}

		// Convert the objects to a JsonNode array
		JsonNode json = null;
		try {
			// convertValue reports failure with IllegalArgumentException. json then stays null,
			// and the method falls through to return false.
			json = ObjectMappers.getSharedValidatingMapper().convertValue(aspects, JsonNode.class);
		} catch (IllegalArgumentException e) {
			// Serialization failed. Can't recover.
			e.printStackTrace();
		}

		// If every aspect was filtered out, the list converts to an empty array, which still
		// passes this check and is posted.
		if ((json != null) && json.isArray()) {
			return RequestFactory.createSingleResultRequest(
				createBaseRequest(
					createContentReachAspectsRequest(json),
					new TypeReference<Response<EmptyAnswer, Boolean>>()
					{
					},
					getDefaultCachingOptions()));
		}

		return new ResultRequest<>(false);
	}

	@Override
	public BaseRequest<ContentReachReport> loadReport(final String id) {
		// Passes null caching options, not getDefaultCachingOptions().
		return loadReport(id, null);
	}

	@Override
	public BaseRequest<ContentReachReport> loadReport(final String id, final CachingOptions cachingOptions) {
		// The configured source is looked up again on every call, so a change in the configuration
		// takes effect on the next load.
		final DataSource dataSource = getConfiguration().getContentReachDataSource();

		if (dataSource != null) {
			// The data source's request runs first, and with() receives its result to decide the
			// next step.
			return new ChainedOptionalRequest<ContentReachReport, ContentReachReport>(
				dataSource.loadReport(mRemoteDataSource, id, cachingOptions))
			{
				@Override
				public BaseRequest<ContentReachReport> with(ContentReachReport content) {
					if (content != null) {
						// Answer from the data source
						return RequestFactory.createResultRequest(content);
					}

					// A null result from the data source falls through to the remote GET with the
					// same id and options.
					return mRemoteDataSource.loadReport(null, id, cachingOptions);
				}
			};
		}

		return mRemoteDataSource.loadReport(null, id, cachingOptions);
	}

	// Internals

	private Request createReachesRequest(final String id) {
		return createHttpGet(getBaseUriBuilder().appendPath("reach").appendPath(id));
	}

	private Request createContentReachAspectsRequest(final JsonNode json) {
		return createHttpPost(getBaseUriBuilder().appendPath("tracing").appendPath("aspect"), json);
	}

}
