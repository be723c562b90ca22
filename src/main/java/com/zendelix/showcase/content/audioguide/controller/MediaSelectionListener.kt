/*
 * Callback through which AudioGuideController reports each newly selected track's media id.
 */
package com.zendelix.showcase.content.audioguide.controller

interface MediaSelectionListener {
    /**
     * Receives null when the transition or change carries no media item.
     */
    fun onMediaSelected(mediaId: String?)
}
