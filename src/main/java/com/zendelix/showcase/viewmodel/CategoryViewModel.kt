/*
 * Holds one CategoryTreeLiveData per ViewModel, built on the first loadCategories call for the
 * given data source. It is registered when created and unregistered on clear. Later calls return
 * it unchanged, whatever source they pass. refresh does nothing until a load has happened.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.CategoryTreeLiveData.CategoryTreeType

class CategoryViewModel(application: Application) : AndroidViewModel(application) {

    private var categoryLiveData: CategoryTreeLiveData? = null

    fun loadCategories(dataSource: CategoryTreeType): LiveData<CategoryTree?> {
        if (categoryLiveData != null) {
            return categoryLiveData!!
        }

        categoryLiveData = CategoryTreeLiveData(getApplication(), dataSource)
            .also { it.register() }

        return categoryLiveData!!
    }

    override fun onCleared() {
        super.onCleared()
        categoryLiveData?.unregister()
    }

    fun refresh() {
        categoryLiveData?.refresh()
    }
}
