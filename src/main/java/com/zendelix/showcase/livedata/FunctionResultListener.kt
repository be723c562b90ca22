package com.zendelix.showcase.livedata

import com.zendelix.sdk.ResultListener
import kotlin.jvm.internal.FunctionAdapter

/**
 * Allows for using the lambda syntax rather than the full anonymous class syntax.
 */
class FunctionResultListener<E>(private val callback: (E?) -> Unit) : ResultListener<E>,
    FunctionAdapter {

    /**
     * Exposes the lambda so equality can work across different FunctionAdapter wrappers.
     */
    override fun getFunctionDelegate(): Function<*> = callback

    /**
     * Two listeners wrapping the same lambda count as equal, even across wrapper classes; hashCode
     * follows the lambda to keep equal listeners hashing alike.
     */
    override fun equals(other: Any?): Boolean =
        other is ResultListener<*> && other is FunctionAdapter && callback == other.getFunctionDelegate()

    override fun hashCode(): Int = callback.hashCode()

    override fun onResult(o: E?) = callback(o)

}
