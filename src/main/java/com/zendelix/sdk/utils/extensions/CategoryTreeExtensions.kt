/*
 * Searches a category tree depth-first, receiver first, for every node whose id is in a set; the
 * single-id lookup returns the first hit or null.
 */
package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.utils.CollectionUtils

fun CategoryTree.findCategories(ids: Collection<String>): List<CategoryTree> {
    val result = mutableListOf<CategoryTree>()
    if (ids.contains(id)) {
        result.add(this)
    }
    for (category in categories) {
        // A matched child is added without searching its own subcategories, so matches nested
        // under it are not returned.
        if (category.id in ids) {
            result.add(category)
        } else if (category.categories.isNotEmpty()) {
            result.addAll(category.findCategories(ids))
        }
    }
    return result
}

fun CategoryTree.findCategory(id: String): CategoryTree? {
    return findCategories(CollectionUtils.wrap(id)).firstOrNull()
}
