package com.zendelix.sdk.api;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One block of an id list: the ids from {@link #getStartIndex()} on, out of {@link #getTotalCount()}.
 */
@JsonDeserialize(as = IdListAnswer.class)
public interface IdListResponse
{
	List<String> getIds();

	int getStartIndex();

	int getTotalCount();

	/**
	 * Additional data of the answer (e.g. filter suggestions of a search), or null.
	 */
	@Nullable
	default Map<String, Object> getContextData()
	{
		return null;
	}

	/**
	 * A plain id list.
	 */
	class Simple
		implements IdListResponse
	{
		private final List<String> mIds;
		private final int mStartIndex;
		private final int mCount;
		private final int mTotalCount;

		public Simple(List<String> ids, int startIndex, int count, int totalCount)
		{
			mIds = ids;
			mStartIndex = startIndex;
			mCount = count;
			mTotalCount = totalCount;
		}

		/**
		 * The whole list as one block from index 0.
		 */
		public static Simple create(@Nullable List<String> ids)
		{
			List<String> list = ids != null ? ids : new ArrayList<>();
			return new Simple(list, 0, list.size(), list.size());
		}

		@Override
		public List<String> getIds()
		{
			return mIds;
		}

		@Override
		public int getStartIndex()
		{
			return mStartIndex;
		}

		public int getCount()
		{
			return mCount;
		}

		@Override
		public int getTotalCount()
		{
			return mTotalCount;
		}
	}
}
