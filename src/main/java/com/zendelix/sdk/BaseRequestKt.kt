/*
 * Extension functions that compose requests: each wraps the receiver in an anonymous subclass of a
 * chained or transform request class and forwards that class's single callback to the caller's
 * lambda. Chain variants build a follow-up request from the receiver's result, transform variants
 * map the result to a value, and combine variants yield both results as a pair. Optional variants
 * take nullable results, while chain and chainCombine need a non-null T.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.api.TransformRequest

// region BaseRequest

public fun <V, T : Any> BaseRequest<T>.chain(
    generator: (T) -> BaseRequest<V>,
): BaseRequest<V> = object : ChainedRequest<T, V>(this) {
    override fun with(result: T): BaseRequest<V> = generator(result)
}

public fun <V, T> BaseRequest<T>.chainOptional(
    generator: (T?) -> BaseRequest<V>,
): BaseRequest<V> = object : ChainedOptionalRequest<T, V>(this) {
    override fun with(result: T?): BaseRequest<V> = generator(result)
}

public fun <V, T : Any> BaseRequest<T>.chainCombine(
    generator: (T) -> BaseRequest<V>,
): BaseRequest<Pair<T, V>> = object : ChainedRequest<T, Pair<T, V>>(this) {
    // The receiver's result stays captured in this closure and is paired with the follow-up
    // request's result.
    override fun with(result: T): BaseRequest<Pair<T, V>> = generator(result)
        .transform { Pair(result, it) }
}

public fun <V, T> BaseRequest<T>.chainCombineOptional(
    generator: (T?) -> BaseRequest<V>,
): BaseRequest<Pair<T?, V?>> = object : ChainedOptionalRequest<T, Pair<T?, V?>>(this) {
    override fun with(result: T?): BaseRequest<Pair<T?, V?>> = generator(result)
        .chainOptional { ResultRequest(Pair(result, it)) }
}

public fun <V, T> BaseRequest<T>.transform(
    generator: (T) -> V?,
): BaseRequest<V> = object : TransformRequest<T, V>(this) {
    override fun to(result: T): V? = generator(result)
}

public fun <V, T> BaseRequest<T>.transformOptional(
    generator: (T?) -> V?,
): BaseRequest<V?> = object : TransformOptionalRequest<T, V>(this) {
    override fun to(result: T?): V? = generator(result)
}

// endregion BaseRequest
