package com.zendelix.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.utils.UriBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable set of query parameters of a GET request. Multi-valued parameters are stored
 * comma-separated (commas inside parentheses belong to one value).
 */
public abstract class GetQuery
{
	/**
	 * Parses one value of a parameter; null drops the value.
	 */
	public interface StringParser<T>
	{
		@Nullable
		T parse(@NonNull String value);
	}

	private static final String VALUE_SEPARATOR = ",(?![^(\\[]*[)\\]])";

	private final Map<String, String> mParameters;
	private final Set<String> mRemovedParameters;

	protected GetQuery(@NonNull GetQueryBuilder<?, ?> builder)
	{
		mParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.mParameters));
		mRemovedParameters = builder.mRemovedParameters != null
			? Collections.unmodifiableSet(new LinkedHashSet<>(builder.mRemovedParameters))
			: Collections.<String>emptySet();
	}

	/**
	 * A builder pre-filled with this query's parameters.
	 */
	@NonNull
	public abstract GetQueryBuilder<?, ? extends GetQuery> newBuilder();

	@NonNull
	public Map<String, String> getParameters()
	{
		return mParameters;
	}

	/**
	 * The names of the parameters that were explicitly removed (set to null).
	 */
	@NonNull
	public Set<String> getRemovedParameters()
	{
		return mRemovedParameters;
	}

	/**
	 * Adds all parameters to {@code uriBuilder} and returns it.
	 */
	@NonNull
	public UriBuilder appendAsParams(@NonNull UriBuilder uriBuilder)
	{
		for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
			uriBuilder.appendQueryParameter(parameter.getKey(), parameter.getValue());
		}
		return uriBuilder;
	}

	/**
	 * The parameters as an URL query string, e.g. {@code type=tour&count=10}.
	 */
	@NonNull
	public String asQueryString()
	{
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
			builder.append(builder.length() > 0 ? "&" : "").append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
		}
		return builder.toString();
	}

	@Nullable
	public String getStringValue(@NonNull String name)
	{
		return mParameters.get(name);
	}

	/**
	 * The values of a multi-valued parameter, or null if it is not set.
	 */
	@Nullable
	protected List<String> getStringValues(@NonNull String name)
	{
		String value = mParameters.get(name);
		return value != null ? splitValues(value) : null;
	}

	@NonNull
	public Set<String> getStringValuesSet(@NonNull String name)
	{
		List<String> values = getStringValues(name);
		return values != null ? new LinkedHashSet<>(values) : new LinkedHashSet<String>();
	}

	/**
	 * The parsed values, or null if the parameter is not set.
	 */
	@Nullable
	protected <T> List<T> getTypedValues(@NonNull String name, @NonNull StringParser<T> parser)
	{
		List<String> values = getStringValues(name);
		if (values == null) {
			return null;
		}
		List<T> result = new ArrayList<>();
		for (String value : values) {
			result.add(parser.parse(value));
		}
		return result;
	}

	/**
	 * The parsed values without those that do not parse (null).
	 */
	@NonNull
	protected <T> Set<T> getTypedValuesSet(@NonNull String name, @NonNull StringParser<T> parser)
	{
		List<T> values = getTypedValues(name, parser);
		Set<T> result = values != null ? new LinkedHashSet<>(values) : new LinkedHashSet<T>();
		result.remove(null);
		return result;
	}

	/**
	 * The value as a number, 0 if it is not set or no number.
	 */
	protected int getIntValue(@NonNull String name)
	{
		try {
			String value = mParameters.get(name);
			return value != null ? Integer.parseInt(value) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected double getDoubleValue(@NonNull String name)
	{
		return getDoubleValue(name, 0);
	}

	protected double getDoubleValue(@NonNull String name, double defaultValue)
	{
		try {
			String value = mParameters.get(name);
			return value != null ? Double.parseDouble(value) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	protected boolean getBoolean(@NonNull String name)
	{
		return getBoolean(name, false);
	}

	protected boolean getBoolean(@NonNull String name, boolean defaultValue)
	{
		String value = mParameters.get(name);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && mParameters.equals(((GetQuery) o).mParameters)
			&& mRemovedParameters.equals(((GetQuery) o).mRemovedParameters);
	}

	@Override
	public int hashCode()
	{
		return mParameters.hashCode();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "{" + asQueryString() + "}";
	}

	static List<String> splitValues(String value)
	{
		return new ArrayList<>(Arrays.asList(value.split(VALUE_SEPARATOR)));
	}

	private static String encode(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value)
	{
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The base of all query builders.
	 *
	 * @param <B> the concrete builder, returned by every setter
	 * @param <Q> the query it builds
	 */
	public static abstract class GetQueryBuilder<B extends GetQueryBuilder<B, Q>, Q extends GetQuery>
	{
		private final Map<String, String> mParameters = new LinkedHashMap<>();

		/**
		 * The names of parameters that were explicitly removed; may be null.
		 */
		protected Set<String> mRemovedParameters;

		protected GetQueryBuilder()
		{
		}

		protected GetQueryBuilder(@NonNull GetQuery query)
		{
			mParameters.putAll(query.mParameters);
			mRemovedParameters = new LinkedHashSet<>(query.mRemovedParameters);
		}

		protected abstract B self();

		public abstract Q build();

		/**
		 * Sets a parameter; null removes it (and records it as removed).
		 */
		public B set(@NonNull String name, @Nullable String value)
		{
			if (value == null) {
				mParameters.remove(name);
				if (mRemovedParameters == null) {
					mRemovedParameters = new LinkedHashSet<>();
				}
				mRemovedParameters.add(name);
			} else {
				mParameters.put(name, value);
				if (mRemovedParameters != null) {
					mRemovedParameters.remove(name);
				}
			}
			return self();
		}

		public B set(@NonNull String name, int value)
		{
			return set(name, Integer.toString(value));
		}

		public B set(@NonNull String name, @Nullable Double value)
		{
			return set(name, value != null ? Double.toString(value) : null);
		}

		public B set(@NonNull String name, boolean value)
		{
			return set(name, Boolean.toString(value));
		}

		/**
		 * Sets a multi-valued parameter; null removes it.
		 */
		public B set(@NonNull String name, @Nullable Collection<String> values)
		{
			return set(name, values != null ? UriBuilder.joinTokens(",", values) : null);
		}

		/**
		 * Sets a multi-valued parameter from items converted with {@code converter} (their
		 * {@code toString()} if null); null removes it.
		 */
		public <T> B set(@NonNull String name, @Nullable Collection<T> values, @Nullable UriBuilder.StringConverter<T> converter)
		{
			if (values == null) {
				return set(name, (String) null);
			}
			return set(name, UriBuilder.joinTokens(",", values, converter != null ? converter : new UriBuilder.StringConverter<T>()
			{
				@NonNull
				@Override
				public String asString(@NonNull T item)
				{
					return item.toString();
				}
			}));
		}

		public boolean has(@NonNull String name)
		{
			return mParameters.containsKey(name);
		}

		@Nullable
		public String get(@NonNull String name)
		{
			return mParameters.get(name);
		}

		/**
		 * Adds one value to a multi-valued parameter.
		 */
		public B addMultiValueParameterValue(@NonNull String name, @NonNull String value)
		{
			Set<String> values = has(name) ? new LinkedHashSet<>(splitValues(get(name))) : new LinkedHashSet<String>();
			values.add(value);
			return set(name, values);
		}

		/**
		 * Removes one value from a multi-valued parameter; the parameter goes when no value is left.
		 */
		public B removeMultiValueParameterValue(@NonNull String name, @NonNull String value)
		{
			if (has(name)) {
				Set<String> values = new LinkedHashSet<>(splitValues(get(name)));
				values.remove(value);
				set(name, values.isEmpty() ? null : values);
			}
			return self();
		}

		/**
		 * Drops every parameter whose name is not in {@code names} (recording them as removed).
		 */
		public B removeExcept(@NonNull Set<String> names)
		{
			for (Iterator<String> iterator = new ArrayList<>(mParameters.keySet()).iterator(); iterator.hasNext(); ) {
				String name = iterator.next();
				if (!names.contains(name)) {
					set(name, (String) null);
				}
			}
			return self();
		}

		/**
		 * Adds the parameters of an URL query string as made by {@link GetQuery#asQueryString()}.
		 */
		public B fillFrom(@Nullable String queryString)
		{
			if (queryString != null && !queryString.isEmpty()) {
				for (String parameter : queryString.split("&")) {
					int index = parameter.indexOf('=');
					if (index > 0) {
						mParameters.put(decode(parameter.substring(0, index)), decode(parameter.substring(index + 1)));
					}
				}
			}
			return self();
		}

		/**
		 * Adds the parameters of another query.
		 */
		public B fillFrom(@Nullable GetQuery query)
		{
			if (query != null) {
				mParameters.putAll(query.mParameters);
			}
			return self();
		}

		public B removedParameters(@Nullable Set<String> removedParameters)
		{
			mRemovedParameters = removedParameters != null ? new LinkedHashSet<>(removedParameters) : null;
			return self();
		}
	}
}
