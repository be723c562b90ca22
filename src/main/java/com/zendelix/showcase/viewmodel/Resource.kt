package com.zendelix.showcase.viewmodel

/**
 * A generic class that holds a value together with a state and an optional message.
 */
class Resource<S : Enum<*>, out T> private constructor(val state: S, val data: T?, val message: String?) {

    companion object {
        /**
         * The constructor is private, so instances are only made here; data and message default to
         * null.
         */
        fun <T, S : Enum<*>> create(state: S, data: T? = null, message: String? = null) = Resource(state, data, message)
    }
}
