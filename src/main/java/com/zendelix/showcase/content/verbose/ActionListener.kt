package com.zendelix.showcase.content.verbose

/**
 * Receives the actions that the modules and sub-pages of a detail page trigger; the page host
 * ([com.zendelix.showcase.modules.ContentRequests]) performs them.
 */
fun interface ActionListener {
    fun onAction(action: VerboseAction)
}
