package com.zendelix.sdk.utils;

import androidx.annotation.Nullable;

/**
 * URL helpers.
 */
public final class UrlUtils
{
	private UrlUtils()
	{
	}

	/**
	 * Gives a URL without scheme (e.g. {@code www.example.com/a} or {@code //example.com/a}) the https
	 * scheme; http(s) URLs stay as they are.
	 */
	@Nullable
	public static String ensureHttpUrl(@Nullable String url)
	{
		if (url == null) {
			return null;
		}
		String trimmed = url.trim();
		String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			return trimmed;
		}
		return trimmed.startsWith("//") ? "https:" + trimmed : "https://" + trimmed;
	}
}
