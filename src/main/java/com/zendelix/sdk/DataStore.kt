package com.zendelix.sdk

/**
 * A small persistent key/value store; keys are namespaced by a [domain] (usually a module's class).
 */
public interface DataStore {

    public fun setValue(domain: String?, key: String, value: String?)

    public fun setValues(domain: String?, keyValuePairs: Map<String, String?>)

    public fun getValue(domain: String?, key: String): String?

    /**
     * Removes every value of every domain.
     */
    public fun clear()

    public fun clear(domain: String?)

    public companion object {
        /**
         * The stored key: "domain:key", or the bare key without a domain. With an empty key it is
         * the prefix of all keys of the domain.
         */
        @JvmStatic
        public fun makeKey(domain: String?, key: String): String = if (domain == null) key else "$domain:$key"
    }
}
