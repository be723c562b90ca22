package com.zendelix.showcase.framework.extensions

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children as childViews

/** The direct children of the view group, in order. */
fun children(viewGroup: ViewGroup): List<View> = viewGroup.childViews.toList()
