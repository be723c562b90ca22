/*
 * Caches ids per page index, fetching missing ones from an id provider in blocks and splitting
 * each response into page-sized lists. provideRequest answers at once for a page already held;
 * otherwise it returns a request whose transform stores the response through apply, merges its
 * context data and reads the requested page back. The total count starts unknown and is reset from
 * every response, capped by maxCount when that is positive.
 */
package com.zendelix.sdk.paging;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The IdContainer is an internal helper class for the {@link Pager} core
 * class. It stores the ids of each page as provided by an id provider.
 */
class IdContainer
{

	private final int mPageSize;
	private final int mMaxCount;
	private final int mIdRequestBlockSize;

	private int mTotalCount = -1; // -1 = unknown

	private final Pager.IdProvider<?> mIdProvider;

	private final Map<Integer, List<String>> mAllPageIds = new HashMap<>();

	private Map<String, Object> mContextData;

	IdContainer(int pageSize, int maxCount, int idRequestBlockSize, Pager.IdProvider<?> idProvider)
	{
		mPageSize = pageSize;
		mMaxCount = maxCount;
		mIdRequestBlockSize = idRequestBlockSize;
		mIdProvider = idProvider;
		mContextData = new HashMap<>();
	}

	int getTotalCount()
	{
		return mTotalCount;
	}

	int getPageSize()
	{
		return mPageSize;
	}

	boolean hasPageIds(int pageIndex)
	{
		return mAllPageIds.containsKey(pageIndex);
	}

	List<String> getPageIds(int pageIndex)
	{
		return mAllPageIds.get(pageIndex);
	}

	private void apply(IdListResponse idData)
	{
		List<String> ids = idData.getIds();
		Map<Integer, List<String>> pageIdsInThisRequest = new HashMap<>();

		System.out.println("Pager - IdProvider: inserting " + ids.size() + " ids, pageSize=" + getPageSize());

		// Split into pages
		for (int i = 0; i < ids.size(); i++) {

			// Absolute position divided by page size, e.g. startIndex 20, pageSize 10, i = 5 gives
			// position 25 and page 2.
			int pageIndex = (idData.getStartIndex() + i) / getPageSize();
			System.out.println("Id at index " + i + " has pageIndex " + pageIndex);

			List<String> pageIds = pageIdsInThisRequest.get(pageIndex);
			if (pageIds == null) {
				pageIds = new ArrayList<>();
				pageIdsInThisRequest.put(pageIndex, pageIds);
			}
			pageIds.add(ids.get(i));
		}

		// Save to global page ids map
		for (Map.Entry<Integer, List<String>> item : pageIdsInThisRequest.entrySet()) {
			// Lists from this response replace any list already stored under the same page index.
			mAllPageIds.put(item.getKey(), item.getValue());
		}

		// Save an empty result into page index 0
		if (ids.size() == 0 && idData.getStartIndex() == 0) {
			// Without this entry an empty first response would leave page 0 absent, so
			// hasPageIds(0) stays false and the transform would hand back null instead of an empty
			// list.
			mAllPageIds.put(0, new ArrayList<>());
		}

		// Update the total count.
		// - maxCount: restrict by maxCount, if provided (> 0)
		mTotalCount = hasMaxCount()
			? Math.min(mMaxCount, idData.getTotalCount())
			: idData.getTotalCount();
	}

	private boolean hasMaxCount()
	{
		return mMaxCount > 0;
	}

	BaseRequest<List<String>> provideRequest(int pageIndex)
	{
		if (hasPageIds(pageIndex)) {
			return new ResultRequest<>(getPageIds(pageIndex));
		} else {
			int offset = getPageSize() * pageIndex;
			// The block is at least five pages, then rounded up to whole pages: pageSize 30 with
			// block size 500 gives (500 + 29) / 30 = 17, times 30 = 510 ids.
			int countToRequest = Math.max(getPageSize() * 5, mIdRequestBlockSize);
			countToRequest = ((countToRequest + getPageSize() - 1) / getPageSize()) * getPageSize();

			// Limit requests that would exceed max count
			if (hasMaxCount() && offset + countToRequest > mMaxCount) {
				// Trims the block to what remains below maxCount, e.g. maxCount 100, offset 80,
				// count 100 gives 20.
				countToRequest = mMaxCount - offset;
			}

			return transform(pageIndex, mIdProvider.provideRequest(countToRequest, offset));
		}
	}

	private <T extends IdListResponse> BaseRequest<List<String>> transform(int pageIndex, BaseRequest<T> request)
	{
		return new TransformRequest<T, List<String>>(request)
		{
			@Override
			public List<String> to(T result)
			{
				IdContainer.this.apply(result);

				if (result.getContextData() != null) {
					mContextData.putAll(result.getContextData());
				}

				// Null if the response did not reach pageIndex.
				return getPageIds(pageIndex);
			}
		};
	}

	public Map<String, Object> getContextData()
	{
		return mContextData;
	}

}
