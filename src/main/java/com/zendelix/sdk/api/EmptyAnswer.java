package com.zendelix.sdk.api;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The answer of calls without a result (deleting, starring ...): its one item tells whether the call
 * succeeded, that is, whether the server reported no errors.
 */
public class EmptyAnswer
	extends BaseAnswer
	implements ApiResponse<Boolean>
{
	@JsonCreator
	public EmptyAnswer(@Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors)
	{
		super(errors);
	}

	@Override
	public List<Boolean> get()
	{
		return Collections.singletonList(!hasErrors());
	}
}
