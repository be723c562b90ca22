/*
 * Declares one callback that receives a snippet together with the SDK, image request and formatter
 * objects needed to bind it.
 */
package com.zendelix.showcase.content;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Callback for binding a snippet.
 */
public interface SnippetBinder {

    void bindSnippet(com.zendelix.sdk.OAX oax,
                        GlideRequests glideRequests,
                        FormatterFactory sdkHelper,
                        OoiSnippet snippet);

}
