/*
 * A dashboard value view that hands its binding to a lambda. Each bind passes the main text view,
 * the data bundle and the formatter to the callback, and the OAX and Glide arguments are not used.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.widget.TextView
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

class CallbackTextValueView(context: Context, subtextResId: Int, drawableResId: Int, private val callback: (TextView, DataCollectorBundle, FormatterFactory) -> Unit) : TextValueView(context, subtextResId, drawableResId), ValueBinder {

    override fun bind(oax: OAX, glide: GlideRequests, formatter: FormatterFactory, dataCollectorBundle: DataCollectorBundle) {
        callback(textView, dataCollectorBundle, formatter)
    }
}
