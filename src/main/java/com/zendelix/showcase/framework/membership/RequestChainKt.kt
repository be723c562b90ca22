/*
 * Lets a request be followed by a second one built from its result, and yields both results
 * together.
 */
@file:JvmName("RequestChainKt")

package com.zendelix.showcase.framework.membership

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.transform

// Runs the generated request after this one and pairs both results
inline fun <T, V> BaseRequest<T>.chainCombine(crossinline generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {

    return object : ChainedRequest<T, Pair<T, V>>(this) {

        override fun with(result: T): BaseRequest<Pair<T, V>> {
            // The second result is mapped into Pair(first, second); a first result A and a second
            // result B give (A, B).
            return generator(result).transform { combinedResult -> Pair(result, combinedResult) }
        }

    }

}
