/*
 * Passes an action picked for one snippet, identified by its id, to a listener.
 */
package com.zendelix.showcase.content.snippet

interface SnippetCallback {
    fun onAction(id: String, action: SnippetListFragment.ChallengeAction)
}
