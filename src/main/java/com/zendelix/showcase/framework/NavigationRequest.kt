package com.zendelix.showcase.framework

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapUIConfiguration
import com.zendelix.showcase.map.MapOverlayFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.navigation.LayoutState
import com.zendelix.showcase.framework.navigation.NavigationConfig
import com.zendelix.showcase.map.MapOptions
import com.zendelix.showcase.user.OaxFragment

open class NavigationRequest : OaxFragment(), BaseFragment.BackStackListener, MapFragment.MapFragmentCallbacks {

    companion object

    @get:JvmName("getNavigationHost")
    @BaseFragment.ChildListener(true, BaseFragment.ChildListener.HostScope.ACTIVITY)
    var navigationHost: NavigationHost? = null
        private set

    @get:JvmName("getMapHost")
    @BaseFragment.ChildListener(true, BaseFragment.ChildListener.HostScope.ACTIVITY)
    var mapHost: MenuPageCallback? = null
        private set

    @BaseFragment.ChildListener
    private var backListener: BaseFragment.BackStackListener? = null
    lateinit var handler: Handler
        private set
    private var bottomBarItem = false
    private var title: String? = ""
    private var toolbar: Toolbar? = null
    private var viewAttached = false

    open val mapUiConfiguration: MapUIConfiguration
        get() = MapUIConfiguration.defaultConfig(activity)

    protected fun getTitle(): String? {
        return title
    }

    open fun isBackNavigationAllowed(): Boolean {
        return true
    }

    protected open fun isImmersive(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler()
        bottomBarItem = arguments?.getBoolean("module_is_bottom_bar_item", false) ?: false
        val titleId = arguments?.getInt("module_title_id", -1) ?: -1
        // A resource id takes precedence over a literal title, and -1 means no id. With neither
        // argument the title is empty, not null.
        title = if (titleId != -1) requireContext().getString(titleId) else (arguments?.getString("module_title", "") ?: "")
        viewAttached = false

        // Refresh the toolbar navigation icon whenever the child back stack changes
        childFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                // The icon depends only on isBottomBarItem and not on stack depth, so this
                // reapplies the same choice as initToolbar.
                toolbar?.setNavigationIcon(if (isBottomBarItem()) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
                toolbar?.setNavigationContentDescription(if (isBottomBarItem()) R.string.accessibility_menu else R.string.back)
            }
        })

    }

    protected fun markViewReady(view: View) {
        viewAttached = true
    }

    // The pages name the toolbar and content hooks in several ways; they all mean the two above.
    fun setupToolbar(toolbar: Toolbar?) = initToolbar(toolbar)
    open fun setToolbar(toolbar: Toolbar?) = initToolbar(toolbar)
    fun setupView(toolbar: Toolbar?) = initToolbar(toolbar)
    fun setupContentView(view: View?) { view?.let { markViewReady(it) } }
    fun setupView(view: View?) = setupContentView(view)
    fun setupRootView(view: View?) = setupContentView(view)
    fun setupContainer(view: View?) = setupContentView(view)
    fun setupContentContainer(view: View?) = setupContentView(view)
    fun setupFragmentContainer(view: View?) = setupContentView(view)
    fun setFragmentContainer(view: View?) = setupContentView(view)
    fun setupMainContainer(view: View?) = setupContentView(view)
    fun setNavigationCallbacks(view: View?) = setupContentView(view)
    fun attachContent(view: View?) = setupContentView(view)
    fun attachView(view: View?) = setupContentView(view)
    fun applyWindowInsets(view: View?) = setupContentView(view)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DeviceUtils.applyForceDark(view.findViewById<AppBarLayout>(R.id.app_bar))

        // Only a page in the main container fits system windows. The value is written only on a
        // mismatch, so matching views skip the extra insets pass.
        if (view.fitsSystemWindows != isInMainContainer()) {
            view.fitsSystemWindows = isInMainContainer()
            // Re-apply the insets after changing fitsSystemWindows
            view.requestApplyInsets()
        }
        // A CoordinatorLayout that fits system windows asks the window to lay the content out under its bars
        // (LAYOUT_STABLE | LAYOUT_FULLSCREEN); under the window's action bar a page's own toolbar then lies behind
        // it. The page stays below the action bar, as every other page.
        if ((activity as? AppCompatActivity)?.supportActionBar != null) {
            view.systemUiVisibility = view.systemUiVisibility and (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).inv()
        }
    }

    override fun onResume() {
        super.onResume()
        arguments?.getBundle("intent_data")?.let {
            if (handleIntentData(it)) {
                // Removed only once handled, so an unhandled bundle is offered again on every
                // resume.
                arguments?.remove("intent_data")
            }
        }

        if (isInMainContainer()) {
            // Deferred to a later main-loop turn, so the view may already be gone; it is re-read
            // and the step is skipped if null. Immersive pages and configs without applyPadding
            // keep their own bottom padding.
            handler.post {
                // The map takes the options of the page now shown.
                navigationDelegateOrNull?.notifyNavigationChanged()
                navigationHost?.navigationConfig?.let {
                    val localView = view ?: return@let
                    if (!it.applyPadding || isImmersive()) {
                        return@let
                    }
                    // Add the navigation safe padding at the bottom
                    localView.setPadding(localView.paddingStart, localView.paddingTop, localView.paddingEnd, it.bottomPadding)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending padding, showMap and closeMap posts so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null)
    }

    /** Called by a BackStackTagListener when its tagged child entry has been popped. */
    open fun onTaggedFragmentRemoved() {}

    open fun handleIntentData(intentData: Bundle): Boolean {
        return handleIntent(intentData)
    }

    /** The page's own intent handling (MapModuleFragment: show map bounds or a snippet); true when handled. */
    open fun handleIntent(intentData: Bundle): Boolean = false

    /** Whether the bottom bar is shown under this page: by default only under the bottom bar's own pages. */
    open fun hasBottomBar(): Boolean = isBottomBarItem()

    /** Whether the activity's map shows through this page (the map page's own); other pages cover it ([PageBackground]). */
    open fun keepsMapVisible(): Boolean = false

    /** How the activity's map is set up under this page. */
    open fun getMapOptions(): MapOptions = MapOptions.defaultOptions(context)

    /** Whether a distinct tab keeps its state when the user switches to another tab. */
    open fun shouldPersistState(): Boolean = true

    /** The activity's interactive map (under the pages), or null before it is there. */
    fun menuPageCallback(): MapBoxFragment? =
        (activity?.supportFragmentManager?.findFragmentById(R.id.map_fragment) as? MapFragment)
            ?.childFragmentManager?.fragments?.firstOrNull { it is MapBoxFragment } as MapBoxFragment?

    /** The page above this one was closed and this page shows again. */
    open fun onNavigatedBack() {}

    /** The activity's map was shown over this page, or hidden again. */
    open fun onMapShown() {}

    open fun onMapHidden() {}

    private fun isInMainContainer(): Boolean {
        // Decided by the parent view's id, so this is false before the view exists or after it is
        // detached.
        return (view?.parent as? ViewGroup)?.id == R.id.main_fragment_container
    }

    private fun isInOverlayContainer(): Boolean {
        return (view?.parent as? ViewGroup)?.id == R.id.main_fragment_container_overlay
    }

    open fun isBottomBarItem(): Boolean {
        return bottomBarItem
    }

    open fun hideMap() {
        mapHost?.setMapEnabled(false)
    }

    protected open fun setTitle(newTitle: String?) {
        title = newTitle
        toolbar?.title = newTitle
    }

    protected open fun setSubtitle(newSubtitle: String?) {
        toolbar?.subtitle = newSubtitle
    }

    protected fun initToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar

        this.toolbar?.setNavigationIcon(if (isBottomBarItem()) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
        this.toolbar?.setNavigationContentDescription(if (isBottomBarItem()) R.string.accessibility_menu else R.string.back)
        this.toolbar?.title = title
        this.toolbar?.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))

        this.toolbar?.setNavigationOnClickListener {
            // A tap while transactions are not allowed is ignored, not queued.
            if (!canExecuteTransaction) {
                return@setNavigationOnClickListener
            }

            val fragmentManager = childFragmentManager
            // The child back stack is popped first. Only when it is empty does the page itself
            // navigate back.
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                navigateBack()
            }
        }

        val toolbarMenu: Int = arguments?.getInt("module_toolbar_menu_id", 0) ?: 0
        // A missing argument or 0 means no menu is inflated.
        if (toolbarMenu > 0) {
            this.toolbar?.inflateMenu(toolbarMenu)
        }

        this.toolbar?.setOnMenuItemClickListener { menuItem ->
            this as BaseFragment
            NavigationActions.handleMenuItem(this, menuItem)
        }

    }

    fun addMapResultListener(listener: ResultListener<MapBoxFragment.MapInteraction>) {
        if (!canExecuteTransaction) {
            return
        }
        mapHost?.addResultListener(ResultListener<MapBoxFragment.MapInteraction> { result ->
            // Checked again at delivery time, since a map result can arrive after transactions
            // stopped being allowed.
            if (result == null || !canExecuteTransaction) {
                return@ResultListener
            }
            listener.onResult(result)
        })
    }

    override fun popChildFragment(fragment: BaseFragment) {
        if (!canExecuteTransaction) {
            return
        }
        childFragmentManager.popBackStack()
    }

    /**
     * Should manually hide the keyboard.
     **/
    open fun navigateBack() {
        hideKeyboard()

        // Bottom bar pages in the main container go up through the activity-scoped host. Other
        // main or overlay pages use the delegate. A page in any other parent asks its back
        // listener to pop it.
        when {
            isInMainContainer() -> when {
                isBottomBarItem() -> navigationHost?.navigateUp()
                else -> navigationDelegate()?.navigateUp()
            }
            isInOverlayContainer() -> navigationDelegate()?.navigateUp()
            else -> backListener?.popChildFragment(this)
        }
    }

    override fun showMap() {
        handler.post {
            // Checked again when the post runs, because the fragment may have paused or lost
            // transaction permission since it was posted.
            if (!canExecuteTransaction || !isResumed) {
                return@post
            }
            childFragmentManager.beginTransaction().add(MapOverlayFragment(), null).addToBackStack(null).commit()
        }

    }

    override fun closeMap() {
        handler.post {
            if (!canExecuteTransaction || !isResumed) {
                return@post
            }
            childFragmentManager.popBackStack()
        }
    }

    /** The activity showing the pages (MainActivity): menu items, pages, the overlay and the layout. */
    interface PageHost : NavigationHost {
        fun selectMenuItem(itemId: String): Boolean
        fun selectMenuItem(itemId: String, intent: Intent?): Boolean
        fun showPage(page: Fragment, intent: Intent?, sharedElementList: List<androidx.core.util.Pair<View, String>>?)
        fun isSplashScreenShowing(): Boolean
        fun hasOverlay(): Boolean
        fun showOverlay(overlayFragment: BaseFragment)
        fun getCurrentPage(): NavigationRequest?
        fun updateLayout(): LayoutState
        fun openDrawer()
        fun onMapShown()
        fun onMapHidden()
    }

    interface NavigationHost {
        fun navigateUp()

        val navigationConfig: NavigationConfig?
    }

    interface MenuPageCallback {
        /** Whether the drawer (the app's menu) is open. */
        val isMenuOpen: Boolean
        fun isMapReady(): Boolean
        fun setMapEnabled(enabled: Boolean)
        fun setMapVisible(visible: Boolean)
        fun addMapListener(mapListener: MapFragment.MapListener)
        fun removeMapListener(mapListener: MapFragment.MapListener)
        fun addResultListener(listener: ResultListener<MapBoxFragment.MapInteraction>)
    }
}
