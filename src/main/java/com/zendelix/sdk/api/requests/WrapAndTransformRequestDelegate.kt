/*
 * Applies an ordered list of transformers to each request, then hands the result to a wrapped
 * delegate with unchanged caching options. Each transformer receives the OA instance and the
 * previous transformer's output. setOA must be called first; until then requests skip every
 * transformer, and an error is logged.
 */
package com.zendelix.sdk.api.requests

import android.util.Log
import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.utils.CollectionUtils
import java.io.InputStream
import okhttp3.Request

/**
 *
 * A request delegate wrapper that transforms requests based on the provided request transformers.
 *
 * If the [wrappedRequestDelegate] implements [OARequestDelegate], the OA instance set on this
 * delegate is passed on to it.
 *
 */
internal class WrapAndTransformRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate,
    requestTransformers: List<RequestTransformer>
) : OARequestDelegate {

    interface RequestTransformer {
        fun transform(oa: OAX, request: Request): Request
    }

    private lateinit var oa: OAX

    private val requestTransformers: List<RequestTransformer> =
        CollectionUtils.safeCopy(requestTransformers)

    override fun request(
        requestHandler: RequestHandler,
        request: Request,
        cachingOptions: CachingOptions
    ): InputStream? {
        // Without this check, reading the lateinit property before setOA would throw instead of
        // falling back to the untransformed request.
        if (!this::oa.isInitialized) {
            Log.e("RequestDelegate", "OA instance not set")
            return wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
        }

        // For transformers [A, B] the result is B.transform(oa, A.transform(oa, request)); an
        // empty list leaves the request as given.
        val transformedRequest =
            requestTransformers.fold(request) { req, transformation ->
                transformation.transform(
                    oa,
                    req
                )
            }

        return wrappedRequestDelegate.request(requestHandler, transformedRequest, cachingOptions)
    }

    override fun setOA(oa: OAX) {
        // A later call replaces the instance for this delegate and, if it accepts one, for the
        // wrapped delegate too.
        this.oa = oa
        (wrappedRequestDelegate as? OARequestDelegate)?.setOA(oa)
    }
}
