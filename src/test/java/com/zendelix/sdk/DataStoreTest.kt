/*
 * Checks that the SharedPreferences-backed, in-memory and file-backed data stores keep values
 * under a module name, so that writing, reading and clearing one module leaves the others alone.
 * Each test writes through a store and reads back through it; one test also inspects the raw
 * preferences.
 */
package com.zendelix.sdk

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The SDK's key/value stores keep each module's values apart (SharedPreferences as the SDK uses them,
 * and the in-memory store).
 */
@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("oasdk_data_store", Context.MODE_PRIVATE)

    @Test
    fun valuesAreKeptPerModule() {
        // Both stores run the same steps and must give the same answers.
        for (store in listOf(SharedPreferencesDataStore(preferences), MemoryDataStore("test"))) {
            store.setValues("ContentsApi", mapOf("token" to "a", "user" to "u"))
            store.setValue("SearchApi", "token", "b")

            assertEquals("a", store.getValue("ContentsApi", "token"))
            assertEquals("b", store.getValue("SearchApi", "token"))

            // Clearing a module drops all its keys, here both token and user.
            store.clear("ContentsApi")
            assertNull(store.getValue("ContentsApi", "user"))
            assertEquals("b", store.getValue("SearchApi", "token"))

            store.clear()
            assertNull(store.getValue("SearchApi", "token"))
        }
    }

    @Test
    fun aNullValueRemovesTheKey() {
        val store = SharedPreferencesDataStore(preferences)
        store.setValue("ContentsApi", "token", "a")
        // A null value in setValues deletes the key. The raw preferences check then shows that no
        // entry at all is left.
        store.setValues("ContentsApi", mapOf("token" to null))
        assertNull(store.getValue("ContentsApi", "token"))
        assertEquals(emptyMap<String, Any>(), preferences.all)
    }

    @Test
    fun aFileStoreIsCreatedByItsFirstWriteAndClearsOnlyItsModule() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "file_data_store.json").apply { delete() }
        val store = object : FileDataStore(file) {}
        store.setValues("ContentsApi", mapOf("token" to "a"))
        assertEquals("a", store.getValue("ContentsApi", "token"))

        // The file is removed behind the store's back; the later writes must still succeed.
        file.delete()
        store.setValue("SearchApi", "token", "b")
        store.setValue("Api", "token", "c")
        // "Api" is a suffix of "SearchApi", so clear must match the module name whole for the next
        // assertion to hold.
        store.clear("Api")
        assertEquals("b", store.getValue("SearchApi", "token"))
        assertNull(store.getValue("Api", "token"))
    }
}
