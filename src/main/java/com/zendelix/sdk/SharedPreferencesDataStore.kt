/*
 * Implements DataStore on top of one SharedPreferences file. Module name and key are combined
 * through DataStore.makeKey into a single preference key. Writes go through an editor and finish
 * with apply(), and a null value deletes the key.
 */
package com.zendelix.sdk

import android.content.SharedPreferences

/**
 * Default implementation of the [DataStore] interface that
 * stores values in [SharedPreferences] objects.
 */
class SharedPreferencesDataStore(private val preferences: SharedPreferences) : DataStore {

    /**
     * A null value deletes the entry instead of storing null, so a later getValue returns null
     * either way.
     */
    override fun setValue(moduleName: String?, key: String, value: String?) {
        if (value == null) {
            preferences.edit()
                .remove(DataStore.makeKey(moduleName, key))
                .apply()
        } else {
            preferences.edit()
                .putString(DataStore.makeKey(moduleName, key), value)
                .apply()
        }
    }

    /**
     * All entries go into one editor and one apply(), so the batch lands in memory together. A
     * null value removes its key, like setValue.
     */
    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        val editor = preferences.edit()
        keyValuePairs.entries.forEach {
            val realKey = DataStore.makeKey(moduleName, it.key)
            if (it.value == null) {
                editor.remove(realKey)
            } else {
                editor.putString(realKey, it.value)
            }
        }

        editor.apply()
    }

    /**
     * Clears the entire preferences file, including any keys not written through this store.
     */
    override fun clear() {
        preferences.edit().clear().apply()
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val editor = preferences.edit()

            val keysForModule = mutableListOf<String>()
            // Module keys are found by prefix: makeKey with an empty key gives the part every key
            // for this module starts with.
            val prefix = DataStore.makeKey(moduleName, "")
            // Matching keys are collected from a snapshot of all keys first and only then removed
            // through the editor.
            for (key in preferences.all.keys) {
                if (key.startsWith(prefix)) {
                    keysForModule.add(key)
                }
            }

            for (key in keysForModule) {
                editor.remove(key)
            }

            editor.apply()
        }
    }

    /**
     * Returns null when the key is absent.
     */
    override fun getValue(moduleName: String?, key: String): String? {
        return preferences.getString(DataStore.makeKey(moduleName, key), null)
    }

}
