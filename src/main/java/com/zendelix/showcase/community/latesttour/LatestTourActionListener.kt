/*
 * Callback that receives a chosen LatestTourAction together with a snippet that may be null.
 */
package com.zendelix.showcase.community.latesttour

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

interface LatestTourActionListener {

    fun onAction(action: LatestTourAction, state: OoiSnippet?)
}
