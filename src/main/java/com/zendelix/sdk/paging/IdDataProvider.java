/*
 * Adapts a provider whose responses carry both ids and their objects: each id response passes
 * through unchanged while its objects are cached by id. Data requests are then answered from that
 * cache alone, without another provider call, so an id block must finish before its objects can be
 * asked for. Ids with no cached object are left out of the result.
 */
package com.zendelix.sdk.paging;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Optional convenience provider that wraps a provider that returns id lists in a specific class
 * $RB_EXCLUDE
 *
 * @param <T> the type of the cached objects
 */
public class IdDataProvider<T extends Identifiable>
	implements Pager.DataProvider<T>, Pager.IdProvider<IdListResponse>
{
	private final Pager.IdProvider<IdDataListResponse<T>> mIdDataListResponseProvider;

	private final Map<String, T> mCachedObjects = new HashMap<>();

	/**
	 * $RB_EXCLUDE
	 */
	public interface IdDataListResponse<T extends Identifiable>
		extends IdListResponse
	{
		List<T> getData();
	}

	public IdDataProvider(Pager.IdProvider<IdDataListResponse<T>> idDataListResponseProvider)
	{
		mIdDataListResponseProvider = idDataListResponseProvider;
	}

	@Override
	public BaseRequest<IdListResponse> provideRequest(int count, int offset)
	{
		return new TransformRequest<IdDataListResponse<T>, IdListResponse>(mIdDataListResponseProvider.provideRequest(count, offset))
		{
			@Override
			public IdListResponse to(IdDataListResponse<T> value)
			{
				if (value.getData() != null) {
					for (T object : value.getData()) {
						// A later object with the same id replaces the earlier one.
						mCachedObjects.put(object.getId(), object);
					}
				}

				// Returned unchanged, so ids, start index and total count reach the caller as
				// sent.
				return value;
			}
		};
	}

	@Override
	public BaseRequest<List<T>> provideRequest(List<String> ids)
	{
		List<T> result = new ArrayList<>();

		if (ids != null && !ids.isEmpty()) {
			for (String id : ids) {
				T value = mCachedObjects.get(id);
				if (value != null) {
					result.add(value);
				}
			}

			// Order follows the requested ids; the list can be shorter than them.
			return RequestFactory.createResultRequest(result);
		} else {
			return RequestFactory.createResultRequest(result);
		}
	}

}
