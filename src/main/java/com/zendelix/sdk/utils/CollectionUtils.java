package com.zendelix.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Null-safe helpers for collections; a null collection counts as empty.
 */
public final class CollectionUtils
{
	private CollectionUtils()
	{
	}

	/**
	 * A mutable list holding {@code item}, or an empty one for null.
	 */
	@NonNull
	public static <T> List<T> wrap(@Nullable T item)
	{
		List<T> list = new ArrayList<>();
		if (item != null) {
			list.add(item);
		}
		return list;
	}

	@NonNull
	public static <T> Set<T> wrapInSet(@Nullable T item)
	{
		Set<T> set = new LinkedHashSet<>();
		if (item != null) {
			set.add(item);
		}
		return set;
	}

	/**
	 * The first item, or null for an empty collection.
	 */
	@Nullable
	public static <T> T unwrap(@Nullable Collection<T> collection)
	{
		return collection == null || collection.isEmpty() ? null : collection.iterator().next();
	}

	@NonNull
	public static <T> List<T> safe(@Nullable List<T> list)
	{
		return list != null ? list : new ArrayList<>();
	}

	@NonNull
	public static <T> Set<T> safe(@Nullable Set<T> set)
	{
		return set != null ? set : new LinkedHashSet<>();
	}

	@NonNull
	public static <K, V> Map<K, V> safe(@Nullable Map<K, V> map)
	{
		return map != null ? map : new LinkedHashMap<>();
	}

	/**
	 * A mutable copy; empty for null.
	 */
	@NonNull
	public static <T> List<T> safeCopy(@Nullable Collection<? extends T> list)
	{
		return list != null ? new ArrayList<>(list) : new ArrayList<>();
	}

	@NonNull
	public static <T> Set<T> safeCopy(@Nullable Set<? extends T> set)
	{
		return set != null ? new LinkedHashSet<>(set) : new LinkedHashSet<>();
	}

	@NonNull
	public static <K, V> Map<K, V> safeCopy(@Nullable Map<? extends K, ? extends V> map)
	{
		return map != null ? new LinkedHashMap<>(map) : new LinkedHashMap<>();
	}

	/**
	 * Removes the null items in place and returns the same collection.
	 */
	public static <C extends Collection<?>> C removeNulls(C collection)
	{
		if (collection != null) {
			collection.removeAll(Collections.singleton(null));
		}
		return collection;
	}

	/**
	 * Splits the items into consecutive blocks of at most {@code size} items.
	 */
	@NonNull
	public static <T> List<List<T>> splitBy(@Nullable Collection<T> items, int size)
	{
		List<List<T>> blocks = new ArrayList<>();
		List<T> block = null;
		for (T item : safeCopy(items)) {
			if (block == null || block.size() >= size) {
				block = new ArrayList<>();
				blocks.add(block);
			}
			block.add(item);
		}
		return blocks;
	}

	/**
	 * The items of {@code a} that are not in {@code b}, in the order of {@code a}.
	 */
	@NonNull
	public static <T> Set<T> subtraction(@Nullable Collection<T> a, @Nullable Collection<T> b)
	{
		return subtraction(a, b, true);
	}

	/**
	 * The items of {@code a} that are not in {@code b}; {@code keepOrder} keeps the order of {@code a}.
	 */
	@NonNull
	public static <T> Set<T> subtraction(@Nullable Collection<T> a, @Nullable Collection<T> b, boolean keepOrder)
	{
		Set<T> result = keepOrder ? new LinkedHashSet<>(safeCopy(a)) : new HashSet<>(safeCopy(a));
		result.removeAll(safeCopy(b));
		return result;
	}

	@NonNull
	public static <T> Set<T> intersection(@Nullable Collection<T> a, @Nullable Collection<T> b)
	{
		Set<T> result = new LinkedHashSet<>(safeCopy(a));
		result.retainAll(safeCopy(b));
		return result;
	}

	@NonNull
	public static <T> Set<T> union(@Nullable Collection<T> a, @Nullable Collection<T> b)
	{
		Set<T> result = new LinkedHashSet<>(safeCopy(a));
		result.addAll(safeCopy(b));
		return result;
	}

	@NonNull
	public static List<String> asIdList(@Nullable Collection<? extends Identifiable> objects)
	{
		List<String> ids = new ArrayList<>();
		for (Identifiable object : safeCopy(objects)) {
			if (object != null) {
				ids.add(object.getId());
			}
		}
		return ids;
	}

	/**
	 * The ids, and the local ids ("tours:uuid", see api/sync) that objects of the offline
	 * repositories carry besides their backend id, so a load by local id finds them.
	 */
	@NonNull
	public static Set<String> asIdSet(@Nullable Collection<? extends Identifiable> objects)
	{
		Set<String> ids = new LinkedHashSet<>(asIdList(objects));
		for (Identifiable object : safeCopy(objects)) {
			if (object instanceof IdObject && ((IdObject) object).get("localId") instanceof String) {
				ids.add((String) ((IdObject) object).get("localId"));
			}
		}
		return ids;
	}

	@NonNull
	public static List<IdObject> asIdObjectList(@Nullable Collection<String> ids)
	{
		List<IdObject> objects = new ArrayList<>();
		for (String id : safeCopy(ids)) {
			objects.add(IdObject.builder().id(id).build());
		}
		return objects;
	}

	/**
	 * The first object with the given id, or null.
	 */
	@Nullable
	public static <T extends Identifiable> T findFirst(@Nullable Collection<T> objects, @Nullable String id)
	{
		for (T object : safeCopy(objects)) {
			if (object != null && (Objects.equals(object.getId(), id)
				|| object instanceof IdObject && id != null && id.equals(((IdObject) object).get("localId")))) {
				return object;
			}
		}
		return null;
	}
}
