package com.zendelix.showcase.search

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.search.Suggestion
import java.io.IOException

/**
 * Stores and retrieves the recent search selections. It uses the timestamp of the selections
 * to display the latest at the top.
 */
class RecentSearches private constructor(private val context: Context) {
  private val preferences: SharedPreferences = context.getSharedPreferences(
    "recent_search_preferences",
    Context.MODE_PRIVATE
  )
  private val mapper: ObjectMapper = ObjectMappers.getSharedValidatingMapper()

  /**
   * Simple cache so we don't have to do json decoding every time we read the
   * recent suggestion list.
   */
  private var cachedSuggestions: List<Suggestion>? = null

  /**
   * Returns at most `count` recently used search terms.
   */
  fun getRecentSuggestions(
    count: Int = 10,
    query: String? = null,
    type: Suggestion.Type? = null
  ): List<Suggestion> {
    val suggestions = cachedSuggestions ?: loadSuggestions()
    return suggestions
      .filter { query == null || it.title.contains(query) }
      .filter { type == null || it.type == type }
      .take(count)
  }

  /**
   * Add a new suggestion to the history. This stores the suggestion and the current time
   * to the preference store..
   */
  fun saveSuggestion(suggestion: Suggestion?) {
    if (suggestion != null
      && suggestion.isValid
      && suggestion.title != context.getString(R.string.current_location)
    ) {
      try {
        val tree: ObjectNode = mapper.convertValue(suggestion, ObjectNode::class.java)
        val value = mapper.writeValueAsString(tree)
        // The key is the save time in milliseconds. Two saves in the same millisecond share a key,
        // and the later one overwrites the earlier.
        preferences.edit().putString(System.currentTimeMillis().toString(), value).apply()
        // Run right after the write so the history is pruned to ten unique entries at once. The
        // writes use apply(), so the new entry may not be on disk yet, but the in-memory map
        // already holds it.
        loadTimestampedEntries()
        // Dropped after pruning, so the next read reloads the pruned list and does not reuse the
        // stale one.
        cachedSuggestions = null // Make sure the cached list is invalidated
      } catch (e: JsonProcessingException) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Clear the search history.
   */
  fun clearHistory() {
    // The cached list is reset here, so the next read reloads from the cleared store.
    preferences.edit().clear().apply()
    cachedSuggestions = null
  }

  /**
   * Reduce the preferences to maximum 10 unique entries, sort them by timestamp (descending)
   * and remove everything else.
   */
  private fun loadTimestampedEntries(): Map<String, Long> {
    val keys = preferences.all.keys
    val timestamps: MutableList<Long> = mutableListOf()
    val invalidEntries: MutableList<String> = mutableListOf()

    // Split keys into timestamps and the rest
    keys.forEach { key ->
      val time = key.toLongOrNull()
      if (time != null) {
        timestamps.add(time)
      } else {
        invalidEntries.add(key)
      }
    }

    // Sort timestamps, newest first
    timestamps.sortWith(DescendingLongComparator)

    // Remove duplicates
    val hashesUsed = mutableMapOf<String, Long>()
    var count = 0
    for (time in timestamps) {
      // Skips keys whose value is not a string, for example a non-numeric type stored under a
      // numeric key.
      val value = preferences.getString(time.toString(), null) ?: continue
      // Identical JSON counts as a duplicate. Since the newest comes first, only the latest time
      // of each distinct value is kept.
      if (hashesUsed.containsKey(value)) {
        continue
      }
      hashesUsed[value] = time
      ++count
      if (count == 10) {
        break
      }
    }

    // Clean up the preferences
    val timestampsToBeRemoved = (timestamps - hashesUsed.values).map(Long::toString)
    removeKeys(invalidEntries + timestampsToBeRemoved)

    // Maps JSON to timestamp. It holds at most ten entries, keyed in newest-first insertion order.
    return hashesUsed
  }

  /**
   * Load the stored suggestions.
   */
  private fun loadSuggestions(): List<Suggestion> {
    val entries = loadTimestampedEntries()
    val result: MutableList<Suggestion> = mutableListOf()
    val wrongTimestamps: MutableList<String> = mutableListOf()

    entries.forEach { (json, time) ->
      try {
        // The result follows the map's order, newest first, so the first `count` items are the
        // latest ones.
        result.add(mapper.readValue(json, Suggestion::class.java))
      } catch (e: IOException) {
        // Schedule wrong saves for deletion
        wrongTimestamps.add(time.toString())
      }
    }

    // Entries that fail to parse are removed from the store, so they are not parsed again on the
    // next load.
    removeKeys(wrongTimestamps)
    cachedSuggestions = result

    return result
  }

  /**
   * Remove the given `keys` from the preferences.
   */
  private fun removeKeys(keys: List<String>) {
    val editor = preferences.edit()
    keys.forEach { key -> editor.remove(key) }
    editor.apply()
  }

  companion object {
    /**
     * Creates a [RecentSearches] instance for the given context.
     */
    @JvmStatic
    fun getInstance(context: Context): RecentSearches {
      return RecentSearches(context)
    }
  }

  private object DescendingLongComparator : Comparator<Long> {
    override fun compare(o1: Long, o2: Long): Int {
      // Reverses natural order so larger (newer) timestamps come first, e.g. 200 sorts before 100.
      return -o1.compareTo(o2)
    }
  }
}
