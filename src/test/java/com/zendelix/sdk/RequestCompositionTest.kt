/*
 * Checks ResultRequest and its chain, transform and optional variants. Nothing runs until a result
 * is asked for, and each sync, async or coroutine load runs the whole chain again. A null result
 * ends chain but is passed on to the optional forms, and a cancelled request delivers nothing.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.ResultRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The lazy request contract: chains and transforms over requests, run with sync, async and the
 * coroutine access.
 */
class RequestCompositionTest {

    @Test
    fun chainAndTransformRunLazilyThroughEveryEntry() {
        var loads = 0
        val ids = ResultRequest(Block { loads++; listOf("7", "3") })
        val request = ids.chain { list -> ResultRequest(list.size) }.transform { "count=$it" }
        // Building the chain and transform has not run the block yet.
        assertEquals(0, loads)

        assertEquals("count=2", request.sync())
        var delivered: String? = null
        request.async { delivered = it }
        // Read right after async returns, so the listener ran before async returned here.
        assertEquals("count=2", delivered)
        assertEquals("count=2", runBlocking { request.coroutine.load() })
        // One load per access (sync, async and coroutine), with no result kept between them.
        assertEquals(3, loads)
    }

    @Test
    fun aMissingResultStopsAChainButNotAnOptionalChain() {
        val missing = ResultRequest<String>(Block { null })
        var generatorCalled = false
        // chain is never given a null: the generator is not called and the result is null.
        assertNull(missing.chain { generatorCalled = true; ResultRequest(it) }.sync())
        assertEquals(false, generatorCalled)

        assertEquals("fallback", missing.chainOptional { ResultRequest(it ?: "fallback") }.sync())
        assertEquals(Pair(null, "x"), missing.chainCombineOptional { ResultRequest("x") }.sync())
        assertEquals("none", missing.transformOptional { it ?: "none" }.sync())
    }

    @Test
    fun aCancelledRequestDeliversNothing() {
        val request = ResultRequest("value")
        request.cancel()
        var called = false
        request.async { called = true }
        assertNull(request.sync())
        assertEquals(false, called)
    }

    @Test
    fun anOptionalChainWithoutASecondPartDeliversNull() {
        val request = object : ChainedOptionalRequest<String, String>(ResultRequest("x")) {
            // With no second request, async still calls the listener, with null, unlike a
            // cancelled request.
            override fun with(result: String?): BaseRequest<String>? = null
        }
        var called = false
        request.async { called = it == null }
        assertEquals(true, called)
    }
}
