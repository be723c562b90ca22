package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.await
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startStandIns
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
        startStandIns()
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun detailPageLoadsTheObjectById() {
        val tour = OoiDetailedViewModel(app).getOoiDetailed("2001").await()
        assertEquals("Pasterze Glacier Trail", tour?.title)
    }

    @Test
    fun signedInUserIsTheCurrentUser() {
        signIn("anna@example.org", "glockner")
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

        model.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)

        assertEquals(EditOoiViewModel.NavigationEvent.CLOSE_SAVED, model.getNavigationEvents().await())
        val saved: Poi? = model.asLiveData().await { it?.id != null }
        assertNotNull(saved?.id)
        assertEquals("Bench above the Pasterze", RepositoryManager.instance(app).pois.load(saved!!.id)!!.sync()?.title)
    }
}
