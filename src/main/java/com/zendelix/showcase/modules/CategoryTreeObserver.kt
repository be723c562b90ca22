/*
 * Passes every CategoryTree this lifecycle Observer receives to the held
 * FavoriteActivitiesFragment through setCategoryTree; callers can also call applyCategoryTree
 * directly.
 */
package com.zendelix.showcase.modules

import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment

internal class CategoryTreeObserver(private val fragment: FavoriteActivitiesFragment) : Observer<CategoryTree> {
    override fun onChanged(t: CategoryTree) {
        applyCategoryTree(t)
    }

    fun applyCategoryTree(t: CategoryTree) {
        fragment.setCategoryTree(t)
    }

}
