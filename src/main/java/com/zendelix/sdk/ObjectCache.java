package com.zendelix.sdk;

import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * A local cache of loaded objects, consulted by the contents module before it asks the server
 * (set with {@link CachingOptions.Builder#objectCache(ObjectCache)}).
 */
public interface ObjectCache
{
	/**
	 * Returns the cached objects among {@code ids}; ids that are not cached are left out.
	 */
	<T extends OoiSnippet> List<T> load(List<String> ids, DisplayOption displayOption, CachingOptions cachingOptions);

	/**
	 * Stores freshly loaded objects.
	 */
	<T extends OoiSnippet> void cache(List<T> objects, DisplayOption displayOption, CachingOptions cachingOptions);
}
