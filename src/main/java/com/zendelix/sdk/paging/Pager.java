package com.zendelix.sdk.paging;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.Constants;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.search.SearchIdListAnswer;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.LruMemoryCache;
import com.zendelix.sdk.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class encapsulates the functionality that is needed to retrieve the data behind {@link com.zendelix.sdk.api.GetQuery}
 * queries in a paged fashion.<br><br>
 * <p>
 * In order to use this type directly, you need to pass it an {@link IdProvider} and a {@link DataProvider}.
 *
 * @param <T> the type of data provided by this {@link Pager}
 */
public class Pager<T extends Identifiable>
{
	/**
	 * An internal interface for a request that provides a list of ids by
	 * offset and count parameters.
	 *
	 * @param <T> The type of listresponse
	 */
	public interface IdProvider<T extends IdListResponse>
	{
		/**
		 * Internal
		 *
		 * @param count Maximum number of results or 0 for maximum response size
		 * @param offset Position in complete result list where this page begins
		 * @return The response with the data
		 */
		BaseRequest<T> provideRequest(int count, int offset);
	}

	/**
	 * An internal interface for a request that provides objects by
	 * a list of requested ids.
	 *
	 * @param <T> The type of data returned by the pager
	 */
	public interface DataProvider<T>
	{
		/**
		 * Internal
		 *
		 * @param ids Identifiers for requested objects
		 * @return The response with the data
		 */
		BaseRequest<List<T>> provideRequest(List<String> ids);
	}

	/**
	 * For internal use only
	 *
	 * @param <T>  The input type to convert
	 * @param <V> The output type to convert to
	 */
	public interface Converter<T, V>
	{
		V convert(T input);
	}

	private final DataProvider<T> mDataProvider;
	private final LruMemoryCache<String, T> mCache;
	private final IdContainer mIdContainer;
	private final int mDataRequestBlockSize;
	private int mCurrentPage;
	private boolean mIsEmpty;

	/**
	 * Internal helper constructor.
	 *
	 * @param pageSize   Number of elements that should be requested in every page
	 * @param maxCount   This value overrides the result size
	 * @param idRequestBlockSize  The maximum size for one request for ids.
	 * @param dataRequestBlockSize  The maximum number of ids for one data request.
	 * @param dataProvider  A data source that can be accessed via IDs
	 * @param idProvider    A source for the list of IDs that the pager should access
	 */
	public Pager(int pageSize, int maxCount, int idRequestBlockSize, int dataRequestBlockSize, DataProvider<T> dataProvider, IdProvider<?> idProvider)
	{
		mDataProvider = dataProvider;
		mDataRequestBlockSize = dataRequestBlockSize;
		// Cache holds about five blocks or five pages, whichever is smaller: page size 20 and
		// block size 50 give 100 entries.
		mCache = new LruMemoryCache<>(Math.min(mDataRequestBlockSize * 5, pageSize * 5));
		mCurrentPage = -1;
		mIdContainer = new IdContainer(pageSize, maxCount, idRequestBlockSize, idProvider);
		mIsEmpty = false;
		System.out.println("Pager - PageCount = " + getPageCount());
	}

	public Pager(int pageSize, int maxCount, DataProvider<T> dataProvider, IdProvider<?> idProvider)
	{
		// Ids are requested in blocks of at least 500.
		this(pageSize, maxCount, 500, Constants.ooiRequestBlockSize(DisplayOption.SNIPPET), dataProvider, idProvider);
	}

	@SuppressWarnings("CopyConstructorMissesField")
	public Pager(Pager<? extends T> pager)
	{
		@SuppressWarnings("unchecked")
		DataProvider<T> newDataProvider = (DataProvider<T>) pager.mDataProvider;
		mDataProvider = newDataProvider; // Unchecked cast for the generic DataProvider<T>
		mDataRequestBlockSize = pager.mDataRequestBlockSize;


		// Cache could be better
		Map<String, ? extends T> map = pager.mCache.snapshot();
		mCache = new LruMemoryCache<>(pager.mCache.maxSize());
		for (Map.Entry<String, ? extends T> entry : map.entrySet()) {
			mCache.put(entry.getKey(), entry.getValue()); // Adds only upcasted instances of entire object
		}

		mCurrentPage = pager.mCurrentPage;
		mIdContainer = pager.mIdContainer;
		mIsEmpty = false;
	}

	/**
	 * Wraps the source data provider so loaded objects are converted; conversions returning null
	 * are dropped.
	 */
	public <V extends Identifiable> Pager(Pager<V> pager, Converter<V, T> converter)
	{
		mDataProvider = new DataProvider<T>() {
			@Override
			public BaseRequest<List<T>> provideRequest(List<String> ids)
			{
				return new TransformRequest<List<V>, List<T>>(pager.mDataProvider.provideRequest(ids))
				{
					@Override
					public List<T> to(List<V> from)
					{
						List<T> oaList = new ArrayList<>();
						for (V oaObject : from) {
							oaList.add(converter.convert(oaObject));
						}
						CollectionUtils.removeNulls(oaList);

						return oaList;
					}
				};
			}
		};

		mDataRequestBlockSize = pager.mDataRequestBlockSize;

		// Cache could be better
		Map<String, V> map = pager.mCache.snapshot();
		mCache = new LruMemoryCache<>(pager.mCache.maxSize());
		for (Map.Entry<String, V> entry : map.entrySet()) {
			// Entries whose conversion gives null are not cached, so those ids are loaded again
			// through the converting provider.
			if (converter.convert(entry.getValue()) != null) {
				mCache.put(entry.getKey(), converter.convert(entry.getValue())); // Adds only converted instances
			}
		}

		mCurrentPage = pager.mCurrentPage;
		mIdContainer = pager.mIdContainer;
		mIsEmpty = false;
	}

	/**
	 * Lazy until the first id response sets the total count.
	 */
	private boolean isLazy()
	{
		return mIdContainer.getTotalCount() == -1;
	}

	/**
	 * Returns the total count of data items that this pager can provide.
	 *
	 * @return number of items or -1 if unknown (see {@link #isLazy()})
	 * @see #isLazy()
	 */
	public int getTotalCount()
	{
		return mIdContainer.getTotalCount();
	}

	public boolean isEmpty()
	{
		return mIsEmpty;
	}

	/**
	 * Returns the total number of pages that this pager can provide.
	 * </p>
	 * In Search results that have a lazy id request width, the page count depends on the total count, which must be requested
	 * from the server. In this case, this method can only be called after the page IDs have been obtained. See {@link #isLazy()}.
	 *
	 * @return Number of pages, or -1 if unknown.
	 * @see #isLazy()
	 */
	public int getPageCount()
	{
		// Rounds up: 45 items with page size 20 give 3 pages.
		if (!isLazy()) {
			int total = mIdContainer.getTotalCount();
			int pageSize = mIdContainer.getPageSize();

			System.out.println("Pager - getPageCount(): is not lazy -> totalCount=" + total + ", mPageSize=" + pageSize);

			int mod = total % pageSize;
			int div = total / pageSize;

			return mod != 0 ? (div + 1) : div;
		} else {
			return -1;
		}
	}

	public Map<String, Object> getContextData()
	{
		return mIdContainer.getContextData();
	}

	/*
	 * Returns suggestions for further search terms to narrow down the search.
	 *
	 * @return a list of FilterSuggestion items or <code>null</code> if not available
	 */
	public List<FilterSuggestion> getFilterSuggestions()
	{
		Map<String, Object> contextData = mIdContainer.getContextData();
		if (contextData != null) {
			FilterSuggestion[] filterSuggestions = (FilterSuggestion[]) contextData.get(SearchIdListAnswer.CONTEXT_DATA_KEY_FILTER_SUGGESTIONS);
			return filterSuggestions != null ? Arrays.asList(filterSuggestions) : null;
		}

		return null;
	}

	/**
	 * Returns the query that was used for the id request, as provided in the context data.
	 *
	 * @return the used query or <code>null</code> if not available
	 */
	public GetQuery getUsedQuery()
	{
		Map<String, Object> contextData = mIdContainer.getContextData();
		if (contextData != null) {
			return (GetQuery) contextData.get(SearchIdListAnswer.CONTEXT_DATA_KEY_USED_QUERY);
		}

		return null;
	}

	/**
	 * Returns a request that determines the elements on the next page, if available.
	 *
	 * @return a request or <code>null</code> when there is no next page
	 * @see BaseRequest
	 */
	public BaseRequest<List<T>> next()
	{
		return hasNext() ? makePageRequest(true) : null;
	}

	/**
	 * Determines if the pager can provide more pages with data.
	 *
	 * @return <ul>
	 * <li><code>true</code> if a subsequent page is available,</li>
	 * <li>or <code>false</code> if already at the last page or there is no page at all.</li>
	 * </ul>
	 */
	public boolean hasNext()
	{
		// If lazy, then we don't know if there is a next page or not
		System.out.println("Pager - hasNext(): isLazy=" + isLazy() + " mCurrentPage=" + mCurrentPage + ", pageCount=" + getPageCount());
		// While lazy there is always a next page, so the first next() triggers the id request that
		// fixes the total.
		return isLazy() || mCurrentPage + 1 < getPageCount();
	}

	/**
	 * Determines if the pager can provide a page prior to the current page.
	 *
	 * @return <ul>
	 * <li><code>true</code> if a previous page is available,</li>
	 * <li>or <code>false</code> if already at the first page or there is no page at all.</li>
	 * </ul>
	 */
	public boolean hasPrevious()
	{
		return mCurrentPage - 1 >= 0;
	}

	/**
	 * Returns a request that determines the elements on the previous page, if available.
	 *
	 * @return a request or <code>null</code> when there is no previous page
	 * @see BaseRequest
	 */
	public BaseRequest<List<T>> previous()
	{
		return hasPrevious() ? makePageRequest(false) : null;
	}

	/**
	 * Returns the page list with null placeholders for uncached ids, plus a data request for them,
	 * or null when all were cached. Removes cached ids from the list that is passed in.
	 */
	private Pair<List<T>, BaseRequest<List<T>>> preparePageRequest(int currentPage, List<String> ids, boolean goingToNextPage)
	{
		// Try cache first and collect ids that are still missing
		List<T> elements = new ArrayList<>(ids.size());
		int found = 0;
		Iterator<String> iter = ids.iterator();
		while (iter.hasNext()) {
			String id = iter.next();
			T element = mCache.get(id);
			elements.add(element);
			if (element != null) {
				iter.remove();
				found++;
			}
		}

		System.out.println(
			"Test Creating request - found " + found + " elements in pager cache"
		);


		// Fetch remaining values (maybe all)
		if (!ids.isEmpty()) {
			List<String> requestIds = new ArrayList<>(ids);
			System.out.println("Pager - loading " + requestIds.size() + " missing elements for page");

			// Make ooi request block a bit bigger (by filling with next ids)
			int nextPage = currentPage + 1;
			// Only when paging forward, ids from following pages already known are appended until
			// the block size is reached, warming the cache for the next pages.
			while (requestIds.size() < mDataRequestBlockSize && goingToNextPage && nextPage < getPageCount() && mIdContainer.hasPageIds(nextPage)) {
				List<String> nextPageIds = mIdContainer.getPageIds(nextPage);
				for (int i = 0; i < nextPageIds.size() && requestIds.size() < mDataRequestBlockSize; i++) {
					requestIds.add(nextPageIds.get(i));
				}
				nextPage++;
			}

			System.out.println("Pager - filled ooi request block with ids from next pages -> new size is " + requestIds.size());

			BaseRequest<List<T>> dataRequest = mDataProvider.provideRequest(requestIds);

			return new Pair<>(elements, dataRequest);
		} else {
			// Everything was in cache
			return new Pair<>(elements, null);
		}
	}

	/**
	 * Fills the null slots in order from the loaded list; slots with no matching loaded item are
	 * removed, so the page can shrink. All loaded items, including those from later pages, are
	 * cached.
	 */
	private void replaceNulls(List<T> output, List<String> ids, List<T> replacements)
	{
		ListIterator<T> iter = output.listIterator();
		int replacedIdx = 0;
		while (iter.hasNext()) {
			T item = iter.next();
			if (item == null) {
				T replacement = replacedIdx < replacements.size() ? replacements.get(replacedIdx) : null;
				replacedIdx += 1;
				if (replacement != null) {
					// ids lost its cached entries in preparePageRequest, so only items loaded for
					// this page are accepted.
					if (ids.contains(replacement.getId())) {
						iter.set(replacement);
					} else {
						iter.remove(); // was returned, but is not in the requested page ids
					}
				} else {
					iter.remove(); // no loaded element left for this position
				}
			}
		}

		// Cache new values
		for (T item : replacements) {
			mCache.put(item.getId(), item);
		}
	}

	private BaseRequest<List<T>> makePageRequest(final boolean goingToNextPage)
	{
		// Determine requested page
		int page = goingToNextPage ? mCurrentPage + 1 : mCurrentPage - 1;

		System.out.println("Pager - making request for page " + page);

		// Prepare full request
		BaseRequest<List<String>> idRequest = mIdContainer.provideRequest(page);
		final int currentPage = page;

		return new ChainedRequest<List<String>, List<T>>(idRequest)
		{
			@Override
			public BaseRequest<List<T>> with(List<String> ids)
			{
				// An empty id list marks the pager empty and yields an empty page without moving
				// the current page.
				if (ids.isEmpty()) {
					System.out.println("Pager - id request for page finished with EMPTY result");

					mIsEmpty = true;
					return new ResultRequest<>(new ArrayList<>()); // empty result
				}

				System.out.println("Pager - id request for page finished with " + ids.size() + " elements");

				mIsEmpty = false;

				Pair<List<T>, BaseRequest<List<T>>> pageRequest =
					preparePageRequest(currentPage, ids, goingToNextPage);

				BaseRequest<List<T>> ooiRequest = pageRequest.second;
				if (ooiRequest != null) {
					System.out.println("Pager - Prepared request: waiting for async callback ...");

					return new TransformRequest<List<T>, List<T>>(ooiRequest)
					{
						@Override
						public List<T> to(List<T> loaded)
						{
							mCurrentPage = currentPage;
							replaceNulls(pageRequest.first, ids, loaded);
							return pageRequest.first;
						}
					};
				} else {
					mCurrentPage = currentPage;
					return new ResultRequest<>(pageRequest.first);
				}
			}
		};
	}

	/**
	 * Ignores count and offset and always returns the whole list, which then all lands from page 0
	 * onwards.
	 */
	public static IdProvider<IdListResponse.Simple> createIdProvider(final List<String> idList)
	{
		return new IdProvider<IdListResponse.Simple>()
		{
			@Override
			public BaseRequest<IdListResponse.Simple> provideRequest(int count, int offset)
			{
				return new ResultRequest<>(IdListResponse.Simple.create(idList));
			}
		};
	}

	/**
	 * Ignores count and offset as well; every call repeats the same id request.
	 */
	public static IdProvider<IdListResponse.Simple> createIdProvider(final BaseRequest<List<String>> idRequest)
	{
		return new IdProvider<IdListResponse.Simple>()
		{
			@Override
			public BaseRequest<IdListResponse.Simple> provideRequest(int count, int offset)
			{
				return new TransformRequest<List<String>, IdListResponse.Simple>(idRequest)
				{
					@Override
					public IdListResponse.Simple to(List<String> value)
					{
						return IdListResponse.Simple.create(value);
					}
				};
			}
		};
	}
}
