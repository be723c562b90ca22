package com.zendelix.sdk.api;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer holding a list of objects under {@code contents} (subclasses map other property names).
 * Objects dropped by the validating mapper (null entries) are left out.
 */
public class ContentsAnswer<T>
	extends BaseAnswer
	implements ApiResponse<T>
{
	private final List<T> mContents;

	@JsonCreator
	public ContentsAnswer(@Nullable @JsonProperty("contents") List<T> contents, @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors)
	{
		super(errors);
		mContents = contents != null ? CollectionUtils.removeNulls(new ArrayList<>(contents)) : new ArrayList<>();
	}

	public List<T> getContents()
	{
		return mContents;
	}

	@Override
	public List<T> get()
	{
		return mContents;
	}
}
