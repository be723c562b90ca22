package com.zendelix.sdk.api;

import java.util.Iterator;
import java.util.List;

/**
 * A parsed API response that yields a list of items.
 * <p>
 * It is {@link Iterable} so that requests can parse plain JSON lists as well as answer objects.
 *
 * @param <T> the item type
 */
public interface ApiResponse<T>
	extends Iterable<T>
{
	List<T> get();

	@Override
	default Iterator<T> iterator()
	{
		return get().iterator();
	}
}
