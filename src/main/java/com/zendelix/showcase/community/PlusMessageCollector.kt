/*
 * Appends each non-null string delivered as a result to the list it was given, and drops null
 * results.
 */
package com.zendelix.showcase.community

import com.zendelix.sdk.ResultListener

internal class PlusMessageCollector(private val list: ArrayList<String>) : ResultListener<String> {
    override fun onResult(result: String?) {
        addMessage(result)
    }

    fun addMessage(message: String?) {
        message?.also { list.add(it) }
    }
}
