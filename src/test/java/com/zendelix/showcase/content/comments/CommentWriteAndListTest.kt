/*
 * Checks that a comment created through the comments repository of RepositoryManager is later
 * shown by a CommentsFragment that queries the related comments of the same object id, and that
 * create returns null for a comment with an empty text. setUp runs startStandIns before signIn,
 * and both tests rely on that signed-in state. The list test needs a fixed order: create and sync
 * the comment, check the repository sync, then attach the fragment and wait for the text.
 */
package com.zendelix.showcase.content.comments

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.CommentsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A signed-in user's comment on an object goes through the comments repository to the stand-in, and the object's
 * comment list (CommentsFragment, loaded from the stand-in's related comments) shows it; a comment with no text,
 * rating or image is refused.
 */
@RunWith(RobolectricTestRunner::class)
class CommentWriteAndListTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startStandIns()
        signIn("anna@example.org", "glockner")
    }

    /**
     * Builds the argument Bundle that newItem reads: the related object id, a fixed title, type
     * POI and the text; a null text is stored as null.
     */
    private fun commentOn(ooiId: String, text: String?) = Bundle().apply {
        putString(CommentsRepository.ARG_RELATED_OOI_ID, ooiId)
        putString(CommentsRepository.ARG_RELATED_OOI_TITLE, "Kaiser-Franz-Josefs-Höhe")
        putSerializable(CommentsRepository.ARG_RELATED_OOI_TYPE, OoiType.POI)
        putString(CommentsRepository.ARG_TEXT, text)
    }

    @Test
    fun aSignedInUsersCommentIsStoredByTheStandInAndListed() {
        val comments = RepositoryManager.instance(context).comments
        // create returns null for a refused item, so the !! fails the test here instead of at the
        // list; sync() runs the create request before the list is built.
        comments.create(comments.newItem(commentOn("3003", "Clear view of the Pasterze today")))!!.sync()
        // The repository sync triggered as USER must return null; the test treats any non-null
        // result as a failure.
        assertNull(comments.sync(SyncTrigger.USER, false))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val list = CommentsFragment.builder()
            .query(RelatedQuery.builder().id("3003").type(RelatedQuery.Type.COMMENTS).build())
            .build()
        // commitNow attaches the fragment synchronously, so list.view exists when idleUntil starts
        // reading it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()

        // The assertion below repeats the check with the shown texts as its message, so a timeout
        // of idleUntil reports what the list held.
        idleUntil { "Clear view of the Pasterze today" in texts(list.view) }
        assertTrue(texts(list.view).toString(), "Clear view of the Pasterze today" in texts(list.view))
    }

    @Test
    fun anEmptyCommentIsRefused() {
        val comments = RepositoryManager.instance(context).comments
        // commentOn sets no rating or image, so with "" as text the comment has no content and
        // create returns null.
        assertNull(comments.create(comments.newItem(commentOn("3003", ""))))
    }
}
