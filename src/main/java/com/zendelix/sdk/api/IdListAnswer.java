/*
 * Jackson builds this answer from the JSON fields contents, errors, totalCount and startIndex
 * through the annotated constructor. Errors go to BaseAnswer, and each missing value gets a
 * default, so the IdListResponse getters never return null. getIds maps the kept IdObjects to
 * their ids in list order.
 */
package com.zendelix.sdk.api;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An id list answer: {@code contents} holds the ids (with their timestamps) of one block.
 */
public class IdListAnswer
	extends BaseAnswer
	implements IdListResponse
{
	private final List<IdObject> mContents;
	private final int mTotalCount;
	private final int mStartIndex;

	@JsonCreator
	public IdListAnswer(@Nullable @JsonProperty("contents") List<IdObject> contents,
		@Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors,
		@Nullable @JsonProperty("totalCount") Integer totalCount,
		@Nullable @JsonProperty("startIndex") Integer startIndex)
	{
		super(errors);
		// A missing contents list becomes an empty list. Otherwise a new ArrayList copy is passed
		// through CollectionUtils.removeNulls.
		mContents = contents != null ? CollectionUtils.removeNulls(new ArrayList<>(contents)) : new ArrayList<>();
		mStartIndex = startIndex != null ? startIndex : 0;
		// This default needs mStartIndex, which is set just above, and it treats the block as the
		// end of the list: startIndex 20 with 5 contents gives a totalCount of 25.
		mTotalCount = totalCount != null ? totalCount : mStartIndex + mContents.size();
	}

	public List<IdObject> getContents()
	{
		return mContents;
	}

	@Override
	public List<String> getIds()
	{
		List<String> ids = new ArrayList<>(mContents.size());
		for (IdObject object : mContents) {
			ids.add(object.getId());
		}
		return ids;
	}

	@Override
	public int getStartIndex()
	{
		return mStartIndex;
	}

	@Override
	public int getTotalCount()
	{
		return mTotalCount;
	}
}
