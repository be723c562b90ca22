/*
 * Stores SDK objects in Android Bundles as JSON strings and restores them, using one shared
 * Jackson mapper for both directions. put() serializes any value under a key. The typed getters
 * all funnel into get() and pass it a JavaType built by type() or listType(), so generic lists
 * come back with the right element class. Errors while writing throw, but errors while reading are
 * printed and turn into null. A getter that returns null may therefore mean a missing key, a null
 * bundle or unreadable JSON.
 */
package com.zendelix.sdk.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

import java.util.List;

/**
 * Puts SDK objects into Bundles (as their JSON) and reads them back.
 */
public final class BundleUtils
{
	private BundleUtils()
	{
	}

	/**
	 * Stores {@code value} (an SDK object or a list of them) under {@code key}; null removes the key.
	 *
	 * @return the bundle, for chaining
	 */
	@NonNull
	public static Bundle put(@NonNull Bundle bundle, @NonNull String key, @Nullable Object value)
	{
		// Removing the key instead of storing null keeps a stale string from an earlier put from
		// staying under it.
		if (value == null) {
			bundle.remove(key);
			return bundle;
		}
		try {
			// The value is kept as a plain String entry, so it must be read back through get()
			// with the matching type. For example, a list written by putCategories() is read with
			// getCategories().
			bundle.putString(key, ObjectMappers.getSharedMapper().writeValueAsString(value));
		} catch (JsonProcessingException e) {
			// A serialization failure becomes an unchecked exception that names the value's class,
			// so callers need no try block.
			throw new IllegalArgumentException("Cannot put " + value.getClass().getName() + " into a bundle", e);
		}
		return bundle;
	}

	@NonNull
	public static Bundle putCategories(@NonNull Bundle bundle, @NonNull String key, @Nullable List<Category> categories)
	{
		return put(bundle, key, categories);
	}

	@NonNull
	public static Bundle putDocuments(@NonNull Bundle bundle, @NonNull String key, @Nullable List<Document> documents)
	{
		return put(bundle, key, documents);
	}

	@Nullable
	public static ApiLocation getApiLocation(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(ApiLocation.class));
	}

	@Nullable
	public static Image getImage(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(Image.class));
	}

	@Nullable
	public static List<Image> getImages(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, listType(Image.class));
	}

	@Nullable
	public static Document getDocument(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(Document.class));
	}

	@Nullable
	public static List<Document> getDocuments(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, listType(Document.class));
	}

	@Nullable
	public static OoiSnippet getOoiSnippet(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(OoiSnippet.class));
	}

	@Nullable
	public static PlatformDataObject getPlatformDataObject(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(PlatformDataObject.class));
	}

	@Nullable
	public static RatingInfo getRatingInfo(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(RatingInfo.class));
	}

	@Nullable
	public static RatingDetails getRatingDetails(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(RatingDetails.class));
	}

	@Nullable
	public static RelatedOoi getRelatedOoi(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, type(RelatedOoi.class));
	}

	@Nullable
	public static List<Category> getCategories(@Nullable Bundle bundle, @NonNull String key)
	{
		return get(bundle, key, listType(Category.class));
	}

	private static JavaType type(Class<?> type)
	{
		return ObjectMappers.getSharedMapper().getTypeFactory().constructType(type);
	}

	private static JavaType listType(Class<?> type)
	{
		// A plain Class cannot express List<Image>. Without this collection type, Jackson would
		// return a list of maps instead of Image objects.
		return ObjectMappers.getSharedMapper().getTypeFactory().constructCollectionType(List.class, type);
	}

	@Nullable
	private static <T> T get(@Nullable Bundle bundle, @NonNull String key, JavaType type)
	{
		// A null bundle and a missing key take the same path, and both yield null.
		String json = bundle != null ? bundle.getString(key) : null;
		if (json == null) {
			return null;
		}
		try {
			// T is inferred from the caller's return type, so the JavaType passed in must agree
			// with it. If it does not, a ClassCastException appears at the caller.
			return ObjectMappers.getSharedMapper().readValue(json, type);
		} catch (JsonProcessingException e) {
			// Unreadable JSON is only printed as a stack trace and reported as null; it is never
			// thrown.
			e.printStackTrace();
			return null;
		}
	}
}
