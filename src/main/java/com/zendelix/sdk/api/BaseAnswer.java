/*
 * Base for API answers that carry the server's error list: subclasses pass the parsed errors up to
 * the constructor, and Error holds each entry's code and message as read by Jackson.
 */
package com.zendelix.sdk.api;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The common part of all answers of the API: the {@code errors} the server reported.
 */
public abstract class BaseAnswer
{
	private final List<Error> mErrors;

	protected BaseAnswer(@Nullable List<Error> errors)
	{
		// A null list becomes an empty list, so getErrors never returns null and hasErrors is a
		// plain emptiness check.
		mErrors = errors != null ? errors : Collections.emptyList();
	}

	public List<Error> getErrors()
	{
		return mErrors;
	}

	public boolean hasErrors()
	{
		return !mErrors.isEmpty();
	}

	/**
	 * One error reported by the server.
	 */
	public static class Error
	{
		private final String mCode;
		private final String mMessage;

		/**
		 * Jackson builds each error from the code and message properties; either one may be absent
		 * and then stays null, which is why both getters are nullable.
		 */
		@JsonCreator
		public Error(@Nullable @JsonProperty("code") String code, @Nullable @JsonProperty("message") String message)
		{
			mCode = code;
			mMessage = message;
		}

		@Nullable
		public String getCode()
		{
			return mCode;
		}

		@Nullable
		public String getMessage()
		{
			return mMessage;
		}

		@Override
		public String toString()
		{
			return "Error{code=" + mCode + ", message=" + mMessage + "}";
		}
	}
}
