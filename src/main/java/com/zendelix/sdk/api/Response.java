package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collections;
import java.util.List;

/**
 * The response of an API call: the JSON body is the answer object {@code A} itself. Its items are
 * the answer's own items if the answer is an {@link ApiResponse} (e.g. {@link ContentsAnswer}),
 * otherwise the answer is the only item.
 *
 * @param <A> the answer type
 * @param <T> the item type
 */
public class Response<A, T>
	implements ApiResponse<T>
{
	private final A mAnswer;

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public Response(A answer)
	{
		mAnswer = answer;
	}

	public A getAnswer()
	{
		return mAnswer;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> get()
	{
		if (mAnswer instanceof ApiResponse) {
			return ((ApiResponse<T>) mAnswer).get();
		}
		return mAnswer != null ? Collections.singletonList((T) mAnswer) : null;
	}
}
