/*
 * Bundles a pager with all elements loaded so far and an optional current page.
 */
package com.zendelix.showcase.livecontent

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

class LoadResult<T : Identifiable> constructor(
    val pager: Pager<T>,
    val allElements: List<T>,
    val currentPage: List<T>?
)
