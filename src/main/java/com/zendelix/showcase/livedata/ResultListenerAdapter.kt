/*
 * Wraps a Kotlin lambda as a ResultListener whose equality and hash code follow the wrapped
 * lambda, so two adapters around one function compare equal.
 */
package com.zendelix.showcase.livedata

import com.zendelix.sdk.ResultListener
import kotlin.jvm.internal.FunctionAdapter

internal class ResultListenerAdapter<E>(private val callback: (E) -> Unit) : ResultListener<E>,
    FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = callback

    override fun equals(other: Any?): Boolean =
        other is ResultListener<*> && other is FunctionAdapter && callback == other.getFunctionDelegate()

    override fun hashCode(): Int = callback.hashCode()

    override fun onResult(o: E) = callback(o)

}
