package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A preference category whose summary is not limited to a single line
 *
 * @param context the context
 * @param attr the attributes
 */
class MultilinePreferenceCategory(context: Context, attr: AttributeSet) : PreferenceCategory(context, attr) {

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    // The summary view is looked up after the superclass bind, so the single-line setting made
    // here is not overwritten by the default binding.
    val summary = holder.findViewById(android.R.id.summary) as TextView
    summary?.isSingleLine = false
  }
}
