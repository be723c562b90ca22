/*
 * Wraps a preference list in a frame with a centred loading view, and setLoading swaps which of
 * the two is visible. It also offers a lifecycle owner that follows the fragment's view: ON_CREATE
 * is sent in onViewCreated, start, resume, pause and stop follow the fragment, and ON_DESTROY
 * comes in onDestroyView. After that a fresh owner is made, so observers added through
 * lifecycleOwner end with each view.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceFragmentCompat
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState

/**
 * This [androidx.preference.PreferenceFragmentCompat] contains a LoadingStateView
 * to show the loading state/error state.<br></br>
 * Set loading state by [setLoading]
 */
open class LoadingPreferenceFragment : PreferenceFragmentCompat() {

  /**
   * Current view, used for hiding and showing the items while loading or in error state
   */
  private var contentView: View? = null

  /**
   * Loading state view
   */
  var loadingView: LoadingStateView? = null
    /**
     * Null until onCreateView has run.
     */
    private set

  /**
   * Lifecycle holder, replaced by a new one when the view is destroyed
   */
  private var lifecycleHolder = LifecycleHolder()

  /**
   * The lifecycle owner
   */
  val lifecycleOwner: LifecycleOwner
    get() = lifecycleHolder

  /**
   * [LifecycleOwner] holder
   */
  class LifecycleHolder : LifecycleOwner {
    val registry: LifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle {
      return registry
    }
  }

  /**
   * Starts with an empty screen, and subclasses add their preferences in code.
   */
  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Kept so setLoading can hide the list while the loading view is shown.
    contentView = super.onCreateView(inflater, container, savedInstanceState)

    val frameLayout = FrameLayout(requireContext())
    frameLayout.addView(contentView, LayoutParams(MATCH_PARENT, MATCH_PARENT))

    loadingView = LoadingStateView(context)

    val layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    layoutParams.gravity = Gravity.CENTER
    frameLayout.addView(loadingView, layoutParams)

    // Zero durations make added and removed preferences appear at once, without animation.
    listView.itemAnimator?.run {
      addDuration = 0
      removeDuration = 0
      changeDuration = 0
      moveDuration = 0
    }

    return frameLayout
  }

  /**
   * Shows the loading state and hides the content, or the other way round
   */
  fun setLoading(loading: Boolean) {
    // INVISIBLE keeps the list's layout space. Before onCreateView both views are null and this
    // call does nothing.
    if (loading) {
      contentView?.visibility = View.INVISIBLE
      loadingView?.state = LoadingState.BUSY
    } else {
      contentView?.visibility = View.VISIBLE
      loadingView?.state = LoadingState.IDLE
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    lifecycleHolder.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
  }

  override fun onStart() {
    super.onStart()
    lifecycleHolder.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
  }

  override fun onResume() {
    super.onResume()
    lifecycleHolder.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
  }

  override fun onPause() {
    // Pause and stop are sent before super, the reverse of start and resume, so observers stop
    // before the fragment does.
    lifecycleHolder.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    super.onPause()
  }

  override fun onStop() {
    lifecycleHolder.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    super.onStop()
  }

  override fun onDestroyView() {
    // A destroyed registry stays destroyed, so a new holder is needed for the next view's
    // lifecycle.
    lifecycleHolder.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    lifecycleHolder = LifecycleHolder()
    super.onDestroyView()
  }
}
