/*
 * Hosts small BaseFragment subclasses in a themed AppCompatActivity to check LoadingStateView's
 * states, that showIfAbsent shows one dialog for a repeated tag, that a dialog's button click
 * reaches the page as its OnButtonClickListener, and that the dialog's callback field is set from
 * its parent and cleared after dismissal. HostedPart declares an activity-scope ChildListener that
 * HostActivity does not implement, so adding it must fail. Each test calls host before touching
 * views, since the page's view exists only after commitNow.
 */
package com.zendelix.showcase.framework

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A page of the app is hosted in an activity, shows its loading state and gets a dialog's answer. */
@RunWith(RobolectricTestRunner::class)
class BaseFragmentPageTest {

    /**
     * setTheme comes before super.onCreate so the theme is in place before any view is inflated;
     * Material Components views need a MaterialComponents theme.
     */
    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    /** A page on the framework's page container layout that asks a question. */
    class QuestionPage : BaseFragment(), AlertDialogFragment.OnButtonClickListener {
        /**
         * Filled in onCreateView; null until the page's view is created.
         */
        var loadingStateView: LoadingStateView? = null
        /**
         * Records the which value of each button click, in click order.
         */
        val answers = mutableListOf<Int>()

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
            loadingStateView = holder.find(R.id.loading_state) as LoadingStateView?
            return holder.containerView
        }

        /**
         * Tagged "discard"; the test calls ask twice and expects one dialog, so a second call with
         * the tag present shows nothing new.
         */
        fun ask() = showIfAbsent(
            AlertDialogFragment.newBuilder().setTitle("Discard?").setPositiveButton("Yes").setNegativeButton("No").build(),
            "discard"
        )

        override fun onClick(dialog: AlertDialogFragment, which: Int) {
            answers.add(which)
        }
    }

    /** A part that needs its activity to be a navigation host. */
    class HostedPart : BaseFragment() {
        /**
         * With these arguments the field is looked up from the activity; HostActivity is no
         * NavigationDelegate, so attaching HostedPart fails.
         */
        @BaseFragment.ChildListener(true, BaseFragment.ChildListener.HostScope.ACTIVITY)
        var host: BaseFragment.NavigationDelegate? = null
    }

    /**
     * setup takes the activity to resumed, and commitNow creates the page's view before the
     * activity is returned.
     */
    private fun host(page: Fragment): HostActivity {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return activity
    }

    @Test
    fun pageShowsItsLoadingStateAndReceivesTheDialogAnswer() {
        val page = QuestionPage()
        host(page)
        val loading = page.loadingStateView!!

        // BUSY shows the progress and hides the reload button.
        loading.state = LoadingState.BUSY
        assertEquals(View.VISIBLE, loading.requireViewById<View>(R.id.loading_state_progress).visibility)
        assertEquals(View.GONE, loading.requireViewById<View>(R.id.loading_state_reload).visibility)

        var reloaded = false
        loading.setOnReloadClickListener { reloaded = true }
        // The ERRONEOUS state hides the progress; the reload click below must reach the listener
        // set just before.
        loading.setState(LoadingStateView.State.ERRONEOUS)
        assertEquals(View.GONE, loading.requireViewById<View>(R.id.loading_state_progress).visibility)
        loading.requireViewById<Button>(R.id.loading_state_reload).performClick()
        assertTrue(reloaded)
        // IDLE hides the whole LoadingStateView.
        loading.state = LoadingState.IDLE
        assertEquals(View.GONE, loading.visibility)

        page.ask()
        page.ask()
        // The dialog transactions run on the main looper; idling lets them commit before the child
        // fragments are counted.
        shadowOf(Looper.getMainLooper()).idle()
        val dialogs = page.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>()
        assertEquals(1, dialogs.size)

        (dialogs[0].dialog as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(listOf(DialogInterface.BUTTON_NEGATIVE), page.answers)
    }

    @Test
    fun listenersAreFilledFromTheHostAndClearedOnDetach() {
        val page = QuestionPage()
        val activity = host(page)
        val dialog = AlertDialogFragment.newBuilder().setMessage("?").build()
        page.showDialog(dialog, "q")
        shadowOf(Looper.getMainLooper()).idle()
        // callback is private, so it is read by reflection.
        val callback = AlertDialogFragment::class.java.getDeclaredField("callback").apply { isAccessible = true }
        assertSame(page, callback.get(dialog))

        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // After dismissal and idling the callback is cleared, so the dialog holds no reference to
        // the page.
        assertNull(callback.get(dialog))

        // A required host that the activity is not: the part refuses to attach.
        val error = runCatching {
            // Added without a container; commitNow runs the attach synchronously, so its
            // IllegalStateException is caught by runCatching.
            activity.supportFragmentManager.beginTransaction().add(HostedPart(), "part").commitNow()
        }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
    }
}
