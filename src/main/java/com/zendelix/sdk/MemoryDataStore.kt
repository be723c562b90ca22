/*
 * Keeps key-value pairs in a process-wide map of maps keyed by the store name, so every instance
 * built with the same name reads and writes the same entries.
 */
package com.zendelix.sdk

/**
 * A [DataStore] implementation that uses a memory based data structure, shared by all instances with the same [name].
 */
class MemoryDataStore(private val name: String) : DataStore {

    override fun setValue(moduleName: String?, key: String, value: String?) {
        map()[DataStore.makeKey(moduleName, key)] = value
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        map().putAll(keyValuePairs.entries.map { entry -> DataStore.makeKey(moduleName, entry.key) to entry.value }.toMap())
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return map()[DataStore.makeKey(moduleName, key)]
    }

    override fun clear() {
        map().clear()
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val map = map()
            // Removes every key that contains the module prefix anywhere in it. filter copies the
            // matches into a list first, so removal does not change the key set while it is being
            // iterated.
            map.keys.filter { it.contains(DataStore.makeKey(moduleName, "")) }
                .forEach { map.remove(it) }
        }
    }

    private fun map(): MutableMap<String, String?> =
        store[name] ?: mutableMapOf<String, String?>().also { store[name] = it }

    companion object {
        private val store = mutableMapOf<String, MutableMap<String, String?>>()
    }
}
