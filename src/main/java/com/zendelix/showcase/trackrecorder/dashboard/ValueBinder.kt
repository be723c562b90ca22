/*
 * Contract for views that update themselves on each bind with OAX, Glide requests, a formatter and
 * collected data.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

interface ValueBinder {

    fun bind(oax: OAX, glide: GlideRequests, formatter: FormatterFactory, dataCollectorBundle: DataCollectorBundle)
}
