/*
 * Builds a TypeAheadRequester on the search of an OAX made for the Robolectric application and
 * fires three suggest queries. It then moves the main looper past the debounce period and polls
 * until an answer arrives. The listener collects each result and fails the test on error, so
 * exactly one collected answer shows both the debounce and the dropping of the superseded query.
 */
package com.zendelix.sdk.utils

import android.os.Looper
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.standin.StandInServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Suggestions for typed text come from the stand-in server through the type-ahead requester the
 * search screen uses: text shorter than three characters is not sent, and of two quick queries only
 * the later one is asked and answered.
 */
@RunWith(RobolectricTestRunner::class)
class TypeAheadRequesterTest {

    @Test
    fun typedTextGetsSuggestionsOfTheLatestQueryOnly() {
        StandInServer.start()
        // Clearing the shared configuration makes the SDK read it again, so requests go to the
        // server just started and not to one an earlier test set.
        OA.sharedConfiguration = null
        val requester = TypeAheadRequester(OAX(RuntimeEnvironment.getApplication()).search())
        val answers = mutableListOf<List<Suggestion>>()
        val listener = object : ContinuousRequester.Listener<List<Suggestion>> {
            override fun onUpdate(result: List<Suggestion>) {
                answers.add(result)
            }

            override fun onError() = fail("no suggestions")
        }

        // With two characters, query returns false and schedules nothing. The next two calls
        // return true, and "glockner" takes the place of "Krimml" within the debounce window.
        assertFalse(requester.query(SuggestQuery.builder().query("Gl").build(), listener))
        assertTrue(requester.query(SuggestQuery.builder().query("Krimml").build(), listener))
        assertTrue(requester.query(SuggestQuery.builder().query("glockner").build(), listener))

        // Moving the looper's clock by the debounce period lets the pending request go out. The
        // answer comes on another thread, hence the 10-second loop that keeps idling the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ContinuousRequester.DEFAULT_DEBOUNCE_PERIOD_MS.toLong()))
        val end = System.currentTimeMillis() + 10_000
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A last idle runs any update still posted, so a second answer would show up in the size
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answers.size)
        // Sorting the titles keeps the check independent of the order in which the server returns
        // suggestions.
        assertEquals(
            listOf("Glockner Group", "Glocknerhaus", "Großglockner", "Großglockner Normal Route"),
            answers[0].map { it.title }.sorted()
        )
    }
}
