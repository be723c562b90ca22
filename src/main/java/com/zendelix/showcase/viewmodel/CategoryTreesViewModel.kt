/*
 * Merges several category trees into one ordered list of categories chosen by (type, id)
 * definitions. Definitions are grouped by type, and each type gets one CategoryTreeLiveData added
 * as a source to a single CompositeLiveData. When a tree arrives, the categories for that type are
 * looked up and placed into a shared list at their definition's position. The list is published
 * once every type group has reported. The merged LiveData is built once per ViewModel, so
 * definitions passed in later calls are ignored.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.CategoryTreeLiveData.CategoryTreeType
import com.zendelix.showcase.livedata.CompositeLiveData

class CategoryTreesViewModel(application: Application) : AndroidViewModel(application) {

    private val sources = mutableListOf<CategoryTreeLiveData>()
    /**
     * Null until getCategoryTrees builds it; it is returned again on later calls and unregistered
     * when the ViewModel is cleared.
     */
    private var mergedCategories: CompositeLiveData<List<CategoryTree>>? = null

    /**
     * Shared by all source callbacks; each insert uses the current size to place categories from
     * trees that arrive in any order.
     */
    private val collectedTrees = mutableListOf<CategoryTree>()

    fun getCategoryTrees(categoryDefinitions: List<Pair<OoiType, String>>): LiveData<List<CategoryTree>> {
        if (mergedCategories != null) {
            return mergedCategories!!
        }

        collectedTrees.clear()
        sources.clear()

        val groupedDefinitions: MutableMap<OoiType?, MutableList<String>> = mutableMapOf()
        // Grouping means each type's tree is loaded once, however many ids it has; the ids keep
        // their input order within each group.
        categoryDefinitions.forEach { (type, id) ->
            groupedDefinitions.getOrPut(type) { mutableListOf() }.add(id)
        }

        val merged = CompositeLiveData<List<CategoryTree>>(getApplication()).also {
            mergedCategories = it
        }

        var loadCount = 0
        groupedDefinitions.forEach { (type, ids) ->
            if (type == null) {
                return@forEach
            }

            val trees = CategoryTreeLiveData(getApplication(), CategoryTreeType.fromOoiType(type))
            sources.add(trees)
            // Each emission of one type's tree adds that type's categories; a null tree sets the
            // merged value to null and is not counted as reported.
            merged.addSource(trees) { categoryTree ->
                if (categoryTree == null) {
                    merged.setValue(null)
                    return@addSource
                }

                ids.forEach { id ->
                    if (id == null) return@forEach

                    // Ids not found in the tree are skipped and take no slot in the list.
                    val category = categoryTree.findCategory(id) ?: return@forEach

                    // Insert this category or category subtree at correct position
                    val index = categoryDefinitions.indexOfFirst { (definitionType, definitionId) ->
                        definitionType == type && definitionId == id
                    }
                    // Example with definitions [(A,x),(B,y),(A,z)]: if A's tree arrives first, x
                    // goes in at 0 and z's index 2 is clamped to size 1, giving [x,z]; when B
                    // arrives, y goes in at 1, giving [x,y,z].
                    collectedTrees.add(
                        index
                            .coerceAtMost(collectedTrees.size) // earlier categories may not be collected yet
                            .coerceAtLeast(0), // in case we didn't find the index
                        category
                    )
                }

                // The merged list is published only after every group has reported. Skipped null
                // types are not counted, so they do not hold the list back.
                ++loadCount
                // With the grouping above, two non-null types need two reports before the list is
                // published.
                if (loadCount == groupedDefinitions.keys.count { it != null }) {
                    // A copy is published, so later inserts into collectedTrees do not change a
                    // list that observers already hold.
                    mergedCategories?.value = collectedTrees.toList()
                }
            }
        }

        merged.register()
        return merged
    }

    override fun onCleared() {
        mergedCategories?.unregister()
        super.onCleared()
    }

    /**
     * Only sources that have no value yet (not loaded, or given a null tree) are refreshed, so
     * trees that loaded stay as they are.
     */
    fun reload() {
        sources.forEach {
            if (it.value == null) {
                it.refresh()
            }
        }
    }
}
