/*
 * Sends every request through a wrapped delegate, but first rewrites those whose path after
 * "/project/<segment>/" starts with a whitelisted API name. For those requests, "/project/"
 * becomes "/cms/" and the community login and logout names lose their "community/" prefix. When
 * the active community session has a logon org id, that id is added as the orgId query parameter
 * and appended to the caching tag. Until setOA is called, oa is null, so only the path is
 * rewritten; setOA also passes the instance on to the wrapped delegate if it accepts one.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import java.io.InputStream
import java.util.regex.Pattern
import okhttp3.Request

/**
 * A request delegate that rewrites requests for the CMS.
 */
internal class CmsRequestDelegate(private val wrappedRequestDelegate: RequestDelegate) : OARequestDelegate {

    companion object {
        /**
         * The lazy first part consumes the project segment up to the next slash, and group 1 takes
         * the rest of the path: "/project/demo/category/tree" gives "category/tree"; find() may
         * match anywhere in the path.
         */
        private val URL_PATTERN = Pattern.compile("/project/\\S+?/(\\S+)")

        /**
         * The CMS' whitelisted API names. Used to check whether a request needs to be rewritten.
         */
        private val WHITELISTED_API_NAMES = setOf(
            "category/tree",
            "category/tree/routing",
            "filter",
            "contents",
            "contentTypes",
            "search",
            "facility",
            "task",
            "sync/ooi/content",
            "community/login",
            "community/logout",
            "setLogonOrg"
        )

        /**
         * Tries to extract the used api name from a URL path.
         *
         * @param path the request path as encoded by OkHttp
         */
        @JvmStatic
        fun extractApiName(path: String?): String? {
            // A null path or a path without a "/project/<segment>/" part yields null, which makes
            // request pass the call through unchanged.
            if (path == null) {
                return null
            }
            val matcher = URL_PATTERN.matcher(path)
            return if (matcher.find() && matcher.groupCount() >= 1) {
                matcher.group(1)
            } else null
        }
    }

    private var oa: OAX? = null

    override fun request(
        requestHandler: RequestHandler,
        request: Request,
        cachingOptions: CachingOptions
    ): InputStream? {
        val apiName = extractApiName(request.url.encodedPath)
        // Requests that don't match keep both their URL and their original caching options.
        if (apiName == null || !needsRewriteForApiName(apiName)) {
            return wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
        }

        val urlBuilder = request.url.newBuilder()

        val logonOrgId = (oa?.communityX()?.user() as? CommunityUserApi)
            ?.activeSession
            ?.logonOrgId
        var newCachingOptions = cachingOptions

        if (logonOrgId != null) {
            // An orgId already on the URL is kept, but the caching tag below is still extended
            // with the session's id.
            if (request.url.queryParameter("orgId") == null) {
                urlBuilder.setQueryParameter("orgId", logonOrgId)
            }

            // Caching is based on URL, so if we add the orgId we need to change the caching option tag
            // as well, otherwise the generated caching key may clash with a different logged in user.
            if (cachingOptions.tag != null) {
                // With tag "list" and org id "42", the new tag is "list:42"; a null tag stays null
                // and the options are reused.
                newCachingOptions = cachingOptions.newBuilder()
                    .tag(cachingOptions.tag.toString() + ":" + logonOrgId)
                    .build()
            }
        }

        val newRequest = request.newBuilder()
            .url(
                urlBuilder
                    .encodedPath(
                        rewritePath(
                            request.url.encodedPath,
                            apiName
                        )
                    )
                    .build()
            )
            .build()

        return wrappedRequestDelegate.request(requestHandler, newRequest, newCachingOptions)
    }

    private fun needsRewriteForApiName(apiName: String): Boolean {
        for (name in WHITELISTED_API_NAMES) {
            // This is a prefix match, so "filter/abc" or "category/tree/routing" also qualify; the
            // first matching entry ends the scan.
            if (apiName.startsWith(name)) {
                return true
            }
        }
        return false
    }

    private fun rewritePath(encodedPath: String, apiName: String): String {
        val newApiName = when {
            // "community/login/x" becomes "login/x"; "community/logout" doesn't start with
            // "community/login", so it reaches the next branch.
            apiName.startsWith("community/login") -> {
                apiName.replace("community/login", "login")
            }

            apiName.startsWith("community/logout") -> {
                apiName.replace("community/logout", "logout")
            }

            else -> {
                apiName
            }
        }

        // Both replacements affect every occurrence in the path: "/project/demo/community/login"
        // becomes "/cms/demo/login".
        return encodedPath
            .replace("/project/", "/cms/")
            .replace(apiName, newApiName)
    }

    override fun setOA(oa: OAX) {
        this.oa = oa
        (wrappedRequestDelegate as? OARequestDelegate)?.setOA(oa)
    }
}
