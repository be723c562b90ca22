package com.zendelix.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A cache that holds strong references to a limited number of values. Each time a value is accessed, it is moved to the head of a queue. When a value is added to a full cache, the value at the end of
 * that queue is evicted and may become eligible for garbage collection.
 *
 * <p>By default, the cache size is measured in the number of entries. Override {@link #sizeOf} to size the cache in different units. For example, this cache is limited to 4MiB of bitmaps:
 *
 * <pre>{@code
 * int cacheSize = 4 * 1024 * 1024; // 4MiB
 * LruMemoryCache<String, Bitmap> bitmapCache = new LruMemoryCache<String, Bitmap>(cacheSize) {
 *     protected int sizeOf(String key, Bitmap value) {
 *         return value.getByteCount();
 *     }
 * }}
 * </pre>
 *
 * <p>This class is thread-safe. Perform multiple cache operations atomically by synchronizing on the cache: <pre>   {@code
 *   synchronized (cache) {
 *     if (cache.get(key) == null) {
 *         cache.put(key, value);
 *     }
 *   }
 * }</pre>
 *
 * <p>This class does not allow null to be used as a key or value. A return value of null from {@link #get}, {@link #put} or {@link #remove} is unambiguous: the key was not in the cache.
 */
public class LruMemoryCache<K, V> {

    /**
     * Constructed in access order, so every get or put moves the entry to the tail and the
     * iterator's first entry is always the least recently used one.
     */
    private final LinkedHashMap<K, V> mMap;

    /**
     * Size of this cache in units. Not necessarily the number of elements.
     */
    private int mSize;
    private final int mMaxSize;

    /**
     * Create a new cache instance.
     *
     * @param maxSize for caches that do not override {@link #sizeOf}, this is the maximum number of entries in the cache. For all other caches, this is the maximum sum of the sizes of the entries
     *         in this cache.
     */
    public LruMemoryCache(final int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }

        this.mMaxSize = maxSize;
        // The third argument true selects access order rather than insertion order; with false,
        // eviction would drop the oldest insert even if it was read just now.
        this.mMap = new LinkedHashMap<>(0, 0.75f, true);
    }

    /**
     * Returns the value for {@code key} if it exists in the cache.
     *
     * @param key the key to look up, must not be null.
     *
     * @return the value, if it exists. Can be null.
     */
    public final V get(final K key) {
        Objects.requireNonNull(key, "key == null");

        final V mapValue;
        synchronized (this) {
            mapValue = mMap.get(key);
        }
        return mapValue;
    }

    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of the queue.
     *
     * @return the previous value mapped by {@code key}.
     */
    public final V put(final K key, final V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        final V previous;
        synchronized (this) {
            // The new value is counted before the put and the replaced value subtracted after, so
            // replacing a key leaves mSize changed only by the size difference.
            mSize += safeSizeOf(key, value);
            previous = mMap.put(key, value);
            if (previous != null) {
                mSize -= safeSizeOf(key, previous);
            }
        }

        // Trimming runs outside the lock and re-locks on each pass, so other threads may
        // interleave between single evictions.
        trimToSize(mMaxSize);
        return previous;
    }

    /**
     * Remove the eldest entries until the total of remaining entries is at or below the requested size.
     *
     * @param maxSize the maximum size of the cache before returning. May be -1 to evict even 0-sized elements.
     */
    @SuppressWarnings("unchecked")
    public void trimToSize(final int maxSize) {
        while (true) {
            synchronized (this) {
                // mSize going negative, or staying nonzero with an empty map, means sizeOf
                // returned different sizes for the same entry on add and on removal.
                if (mSize < 0 || (mMap.isEmpty() && mSize != 0)) {
                    throw new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results!");
                }

                // An empty map ends the loop even when maxSize is -1, which is how evictAll ends
                // once every entry, 0-sized ones included, is gone.
                if (mSize <= maxSize || mMap.isEmpty()) {
                    break;
                }

                @SuppressWarnings("rawtypes")
                final Map.Entry toEvict = mMap.entrySet().iterator().next();
                final K key = (K) toEvict.getKey();
                final V value = (V) toEvict.getValue();
                mMap.remove(key);
                mSize -= safeSizeOf(key, value);
            }
        }
    }

    /**
     * Removes the entry for {@code key} if it exists.
     *
     * @return the previous value mapped by {@code key}.
     */
    public final V remove(final K key) {
        Objects.requireNonNull(key, "key == null");

        final V previous;
        synchronized (this) {
            previous = mMap.remove(key);
            if (previous != null) {
                mSize -= safeSizeOf(key, previous);
            }
        }

        return previous;
    }

    /**
     * Every size change goes through here, so a negative sizeOf fails at once instead of
     * corrupting mSize.
     */
    private int safeSizeOf(final K key, final V value) {
        final int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    /**
     * Returns the size of the entry for {@code key} and {@code value} in user-defined units. The default implementation returns 1 so that size is the number of entries and max size is the maximum
     * number of entries.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    protected int sizeOf(final K key, final V value) {
        return 1;
    }

    /**
     * Clear the cache, removing every entry.
     */
    public final void evictAll() {
        // With 0 as the limit, entries of size 0 would leave mSize at 0 and stay; -1 can never be
        // reached, so the loop runs until the map is empty.
        trimToSize(-1); // -1 will evict 0-sized elements
    }

    /**
     * For caches that do not override {@link #sizeOf}, this returns the number of entries in the cache. For all other caches, this returns the sum of the sizes of the entries in this cache.
     */
    public final synchronized int size() {
        return mSize;
    }

    /**
     * For caches that do not override {@link #sizeOf}, this returns the maximum number of entries in the cache. For all other caches, this returns the maximum sum of the sizes of the entries in this
     * cache.
     */
    public final synchronized int maxSize() {
        return mMaxSize;
    }

    /**
     * Returns a copy of the current contents of the cache, ordered from least recently accessed to most recently accessed.
     */
    public final synchronized Map<K, V> snapshot() {
        return new LinkedHashMap<K, V>(mMap);
    }

}
