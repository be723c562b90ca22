package com.zendelix.sdk

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * A request for a list whose items can also be loaded page by page.
 */
public interface PageableRequest<T : Identifiable> : BaseRequest<List<@JvmSuppressWildcards T>> {

    /**
     * Creates a new [Pager] with pages of [pageSize] items.
     */
    public fun pager(pageSize: Int): Pager<T>
}
