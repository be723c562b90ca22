package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.showcase.content.snippet.datasource.ListDataSource
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The view models against the stand-in server (the manifest points the SDK at it): a paged list
 * of the objects a list names.
 */
@RunWith(RobolectricTestRunner::class)
class ViewModelLoadingTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        StandInServer.start()
        app = RuntimeEnvironment.getApplication()
    }

    /** Observes until [done] holds for the value (30 s at most), running the main looper meanwhile. */
    private fun <T> LiveData<T>.await(done: (T?) -> Boolean = { it != null }): T? {
        val observer = Observer<T> {}
        observeForever(observer)
        val end = System.currentTimeMillis() + 30_000
        while (!done(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        removeObserver(observer)
        return value
    }

    @Test
    fun pagedListLoadsTheListedObjectsInOrder() {
        val args = Bundle().apply { putParcelable("ooi_data_source", ListDataSource(listOf("3002", "2001", "4001"))) }
        val list = OoiDetailViewModel(app).getOrCreateDataSource(args)!!.await()
        assertEquals(listOf("3002", "2001", "4001"), list!!.allElements.map { it.id })
    }
}
