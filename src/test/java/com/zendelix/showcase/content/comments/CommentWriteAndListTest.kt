package com.zendelix.showcase.content.comments

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.CommentsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.AppSingletons
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        AppSingletons.reset()
        StandInServer.start()
        assertTrue(OAX(context).communityX().user().login("anna@example.org", "glockner").sync()!!.isSuccess)
    }

    private fun commentOn(ooiId: String, text: String?) = Bundle().apply {
        putString(CommentsRepository.ARG_RELATED_OOI_ID, ooiId)
        putString(CommentsRepository.ARG_RELATED_OOI_TITLE, "Kaiser-Franz-Josefs-Höhe")
        putSerializable(CommentsRepository.ARG_RELATED_OOI_TYPE, OoiType.POI)
        putString(CommentsRepository.ARG_TEXT, text)
    }

    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aSignedInUsersCommentIsStoredByTheStandInAndListed() {
        val comments = RepositoryManager.instance(context).comments
        comments.create(comments.newItem(commentOn("3003", "Clear view of the Pasterze today")))!!.sync()
        assertNull(comments.sync(SyncTrigger.USER, false))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val list = CommentsFragment.builder()
            .query(RelatedQuery.builder().id("3003").type(RelatedQuery.Type.COMMENTS).build())
            .build()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()

        val end = System.currentTimeMillis() + 30_000
        while ("Clear view of the Pasterze today" !in texts(list.view) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(texts(list.view).toString(), "Clear view of the Pasterze today" in texts(list.view))
    }

    @Test
    fun anEmptyCommentIsRefused() {
        val comments = RepositoryManager.instance(context).comments
        assertNull(comments.create(comments.newItem(commentOn("3003", ""))))
    }
}
