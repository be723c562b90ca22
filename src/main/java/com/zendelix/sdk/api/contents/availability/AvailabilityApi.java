/*
 * Loads the availabilities of a single object by id and gives their default caching. Ids that are
 * not made only of digits get an immediate empty result with no HTTP call. Digit ids become a GET
 * on a path that carries the type segment when one is given, and the body is read as a contents
 * answer of Availability items.
 */
package com.zendelix.sdk.api.contents.availability;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.availability.Availability;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Availabilities of one object: {@code GET contents[/{type}]/{id}/availability}.
 */
public class AvailabilityApi extends BaseApi implements ContentsModule.AvailabilityModule {

	public AvailabilityApi(@NonNull OABase oa, @NonNull Configuration configuration) {
		super(oa, configuration);
	}

	@Override
	public BaseRequest<List<Availability>> loadAvailabilities(@NonNull String id, @Nullable OoiType type) {
		return loadAvailabilities(id, type, null);
	}

	@Override
	public BaseRequest<List<Availability>> loadAvailabilities(@NonNull String id, @Nullable OoiType type, @Nullable CachingOptions cachingOptions) {
		// Local (not yet synced) objects have no availabilities on the server.
		if (!id.matches("[0-9]+")) {
			// An empty list rather than null, so a result is always present; an empty id also
			// lands here, since "" does not match the pattern.
			return RequestFactory.createResultRequest(Collections.emptyList());
		}

		UriBuilder builder = getBaseUriBuilder().appendPath("contents");
		// For id "123" with no type the path is contents/123/availability; with a type its raw
		// value goes in between, as contents/{raw}/123/availability.
		if (type != null) {
			builder.appendPath(type.mRawValue);
		}

		return createBaseRequest(createHttpGet(builder.appendPath(id).appendPath("availability")),
			new TypeReference<Response<ContentsAnswer<Availability>, Availability>>() {
			},
			cachingOptions);
	}

	@Override
	public CachingOptions getDefaultCachingOptions() {
		// Availabilities change quickly: at most five minutes old.
		return CachingOptions.builder()
			.maxStale(5 * 60)
			.policy(CachingOptions.Policy.UPDATE)
			.build();
	}
}
