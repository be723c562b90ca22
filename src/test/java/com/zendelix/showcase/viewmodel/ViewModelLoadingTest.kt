package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.showcase.content.snippet.datasource.ListDataSource
import com.zendelix.showcase.await
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The view models against the stand-in server (the manifest points the SDK at it): a paged list
 * of the objects a list names.
 */
@RunWith(RobolectricTestRunner::class)
class ViewModelLoadingTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        startStandIns()
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun pagedListLoadsTheListedObjectsInOrder() {
        val args = Bundle().apply { putParcelable("ooi_data_source", ListDataSource(listOf("3002", "2001", "4001"))) }
        val list = OoiDetailViewModel(app).getOrCreateDataSource(args)!!.await()
        assertEquals(listOf("3002", "2001", "4001"), list!!.allElements.map { it.id })
    }
}
