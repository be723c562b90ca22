package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.AppSingletons
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The view models whose data passes the SDK's local stores, against the stand-in server: a detail page's
 * object, an editor's draft saved to the user's points of interest, and the signed-in user's profile.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the user signs in last: the draft is saved by a guest
class ViewModelRepositoryTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        AppSingletons.reset()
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
    fun detailPageLoadsTheObjectById() {
        val tour = OoiDetailedViewModel(app).getOoiDetailed("2001").await()
        assertEquals("Pasterze Glacier Trail", tour?.title)
    }

    @Test
    fun signedInUserIsTheCurrentUser() {
        assertTrue(OAX(app).communityX().user().login("anna@example.org", "glockner").sync()!!.isSuccess)
        RepositoryManager.instance(app).userProfile.sync(SyncTrigger.USER, false)
        val user = CurrentUserViewModel(app).user.await { it?.firstName != null }
        assertEquals("Anna", user?.firstName)
    }

    @Test
    fun draftOfTheEditorIsSavedAsANewPoi() {
        val model = PoiDetailViewModel(app)
        model.initialize(null, null)
        model.asLiveData().await()
        model.edit { builder, _ -> builder.title("Bench above the Pasterze") }
        assertTrue(model.hasUnsavedChanges)

        model.saveAndNavigate(OoiDetailViewModel2.NavigationEvent.CLOSE_SAVED)

        assertEquals(OoiDetailViewModel2.NavigationEvent.CLOSE_SAVED, model.getNavigationEvents().await())
        val saved: Poi? = model.asLiveData().await { it?.id != null }
        assertNotNull(saved?.id)
        assertEquals("Bench above the Pasterze", RepositoryManager.instance(app).pois.load(saved!!.id)!!.sync()?.title)
    }
}
