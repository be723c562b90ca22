/*
 * Builds a value once from the argument of the first call to get, getInstance or create, under a
 * lock with a volatile double check. Once a non-null value is stored, later arguments are ignored.
 */
package com.zendelix.framework

open class ArgLazy<T : Any?, A : Any> constructor(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null

    operator fun get(argument: A) =
            value ?: synchronized(this) {
                value ?: creator!!(argument).also {
                    value = it
                    creator = null
                }
            }

    fun getInstance(argument: A) = get(argument)

    fun create(argument: A) = get(argument)
}
