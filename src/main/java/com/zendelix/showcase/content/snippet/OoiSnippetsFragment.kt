package com.zendelix.showcase.content.snippet

/** The snippet list under the name some pages use: it is [SnippetListFragment] (its nested types are named through SnippetListFragment). */
typealias OoiSnippetsFragment = SnippetListFragment
