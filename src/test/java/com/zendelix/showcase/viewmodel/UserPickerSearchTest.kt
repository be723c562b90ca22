package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Looper
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Part 19: the buddy-beacon user picker's search (its model, UserSuggestViewModel) lists the users whose
 * name matches what the signed-in user typed, under a results header.
 */
@RunWith(RobolectricTestRunner::class)
class UserPickerSearchTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        StandInServer.start()
        OA.sharedConfiguration = null
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun searchingANameListsTheMatchingUsers() {
        val oax = OAX(app)
        assertTrue(oax.communityX().user().login("lena@example.org", "krimml").sync()!!.isSuccess)
        val picker = UserSuggestViewModel(app)
        val users = picker.getUsers()
        users.observeForever { }

        picker.search("max")
        // typing pauses for the debounce period before the request goes out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ContinuousRequester.DEFAULT_DEBOUNCE_PERIOD_MS.toLong()))
        val end = System.currentTimeMillis() + 30_000
        while (users.value?.userSuggest?.suggestions.isNullOrEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val found = users.value!!.userSuggest
        assertEquals(listOf("Max"), found.suggestions.map { it.firstName })
        assertEquals(setOf(0), found.preparedHeaders.keys)
        assertEquals(false, picker.loading.value)
        oax.communityX().user().logout().sync()
    }
}
