package com.zendelix.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a hierarchical URI (scheme, authority, path segments and query parameters); segments and
 * parameters are percent-encoded when the URI is built.
 */
public class UriBuilder
{
	/**
	 * Turns an item into the string used in a URI.
	 */
	public interface StringConverter<T>
	{
		@NonNull
		String asString(@NonNull T item);
	}

	private static final String PATH_SAFE = "-._~!$&'()*+,;=:@";
	private static final String QUERY_SAFE = "-._~!$'()*,;:@/?";

	private String mScheme;
	private String mAuthority;
	private final List<String> mPath = new ArrayList<>();
	private final List<Pair<String, String>> mQuery = new ArrayList<>();

	public UriBuilder scheme(String scheme)
	{
		mScheme = scheme;
		return this;
	}

	public UriBuilder authority(String authority)
	{
		mAuthority = authority;
		return this;
	}

	public UriBuilder appendPath(String segment)
	{
		mPath.add(segment);
		return this;
	}

	/**
	 * Adds an empty segment, i.e. a slash.
	 */
	public UriBuilder appendEmptyPathSegment()
	{
		mPath.add("");
		return this;
	}

	/**
	 * Removes the first path segment equal to {@code segment}.
	 */
	public UriBuilder removePath(String segment)
	{
		mPath.remove(segment);
		return this;
	}

	/**
	 * Adds a query parameter; a null value is left out.
	 */
	public UriBuilder appendQueryParameter(String name, @Nullable String value)
	{
		if (value != null) {
			mQuery.add(new Pair<>(name, value));
		}
		return this;
	}

	/**
	 * Removes every value of the query parameter {@code name}.
	 */
	public UriBuilder removeQueryParameter(String name)
	{
		Iterator<Pair<String, String>> iterator = mQuery.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().first.equals(name)) {
				iterator.remove();
			}
		}
		return this;
	}

	public URI build()
	{
		StringBuilder builder = new StringBuilder();
		if (mScheme != null) {
			builder.append(mScheme).append("://");
		}
		if (mAuthority != null) {
			builder.append(mAuthority);
		}
		for (String segment : mPath) {
			builder.append('/').append(encode(segment, PATH_SAFE));
		}
		for (int i = 0; i < mQuery.size(); i++) {
			Pair<String, String> parameter = mQuery.get(i);
			builder.append(i == 0 ? '?' : '&')
				.append(encode(parameter.first, QUERY_SAFE))
				.append('=')
				.append(encode(parameter.second, QUERY_SAFE));
		}
		return URI.create(builder.toString());
	}

	@Override
	public String toString()
	{
		return build().toString();
	}

	private static String encode(String value, String safe)
	{
		StringBuilder builder = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 128 && safe.indexOf(c) >= 0)) {
				builder.append(c);
			} else {
				builder.append(String.format("%%%02X", b & 0xff));
			}
		}
		return builder.toString();
	}

	/**
	 * Joins the items with {@code separator}, leaving out null items.
	 */
	public static String joinTokens(String separator, @Nullable Iterable<String> items)
	{
		return joinTokens(separator, items, new StringConverter<String>()
		{
			@NonNull
			@Override
			public String asString(@NonNull String item)
			{
				return item;
			}
		});
	}

	/**
	 * Joins the items, as given by {@code converter}, with {@code separator}, leaving out null items.
	 */
	public static <T> String joinTokens(String separator, @Nullable Iterable<T> items, StringConverter<T> converter)
	{
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		if (items != null) {
			for (T item : items) {
				if (item != null) {
					builder.append(first ? "" : separator).append(converter.asString(item));
					first = false;
				}
			}
		}
		return builder.toString();
	}
}
