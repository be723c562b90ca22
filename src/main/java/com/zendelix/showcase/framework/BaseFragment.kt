package com.zendelix.showcase.framework

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.view.ActionMode
import androidx.core.util.Pair
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import java.lang.reflect.Field

/**
 * Base of every page and page part. Fields marked with [ChildListener], [Listener] or
 * [AutoListener] are filled from the hosts (parent fragments, the activity) on attach and cleared
 * on detach; the navigation host is reached through [navigationDelegate] and its synonyms.
 */
open class BaseFragment : Fragment() {

    private val viewBackStackListeners = mutableListOf<FragmentManager.OnBackStackChangedListener>()

    /** Adds a listener to the child back stack for the life of the view: [onDestroyView] removes it. */
    fun addViewBackStackListener(listener: FragmentManager.OnBackStackChangedListener) {
        viewBackStackListeners += listener
        childFragmentManager.addOnBackStackChangedListener(listener)
    }

    override fun onDestroyView() {
        viewBackStackListeners.forEach { childFragmentManager.removeOnBackStackChangedListener(it) }
        viewBackStackListeners.clear()
        super.onDestroyView()
    }

    /** A field filled from the host that implements its type: the parent fragment, else the activity. */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ChildListener(val required: Boolean = false, val scope: HostScope = HostScope.ANY) {
        enum class HostScope { ANY, PARENT, ACTIVITY }
    }

    /** A field filled from the fragment that asked for this one (target), else the parent, else the activity. */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Listener

    /** A field filled from the nearest implementing ancestor: any parent fragment up the chain, else the activity. */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class AutoListener

    /** The host that shows pages (the main activity). */
    interface NavigationDelegate {
        fun showPage(page: Fragment, sharedElements: List<Pair<View, String>>?)
        fun popBackStack()
        /** Opens the menu item with this id; false when there is none. */
        fun navigateTo(itemId: String): Boolean
        fun isShowing(itemId: String): Boolean
        /** Goes back to the menu item with this id; false when it is not on the back stack. */
        fun popToModule(itemId: String): Boolean
        fun popToRoot()
        fun onNavigationChanged()
        fun onMenuRequested()
        /** Starts a contextual action mode over the page (e.g. a list selection). */
        fun beginActionMode(callback: ActionMode.Callback): ActionMode?

        fun startActionMode(callback: ActionMode.Callback): ActionMode? = beginActionMode(callback)

        /** A page replaces the page shown; a fragment that is no page (an action sheet) is shown over it, in the overlay. */
        fun navigate(page: Fragment, sharedElements: List<Pair<View, String>>? = null) =
            if (page is BaseFragment && page !is NavigationRequest && this is NavigationRequest.PageHost) showOverlay(page)
            else showPage(page, sharedElements)
        fun navigateTo(page: Fragment, sharedElements: List<Pair<View, String>>?) = showPage(page, sharedElements)
        fun showFragment(page: Fragment, sharedElements: List<Pair<View, String>>?) = showPage(page, sharedElements)
        fun showModule(page: Fragment, sharedElements: List<Pair<View, String>>?) = showPage(page, sharedElements)
        fun openModule(page: Fragment, sharedElements: List<Pair<View, String>>?) = showPage(page, sharedElements)
        fun open(page: Fragment, sharedElements: List<Pair<View, String>>?) = showPage(page, sharedElements)
        fun openPage(page: Fragment, sharedElements: List<Pair<View, String>>?) = showPage(page, sharedElements)
        fun show(page: Fragment, sharedView: View?) =
            showPage(page, sharedView?.transitionName?.let { listOf(Pair(sharedView, it)) })

        fun openModule(itemId: String) = navigateTo(itemId)
        fun openMenuItem(itemId: String) = navigateTo(itemId)
        fun selectTab(itemId: String) = navigateTo(itemId)
        fun navigateToMenuItem(itemId: String) = navigateTo(itemId)
        fun openSection(itemId: String) = navigateTo(itemId)

        fun navigateUp() = popBackStack()
        fun navigateBack() = popBackStack()
        fun goBack() = popBackStack()
        fun popModule() = popBackStack()
        fun close() = popBackStack()
        fun finish() = popBackStack()
        fun closeAllModules() = popToRoot()
        fun navigateBackTo(itemId: String) = popToModule(itemId)
        fun isShowingMenuItem(itemId: String) = isShowing(itemId)
        fun hasBackStackEntry(itemId: String) = isShowing(itemId)
        /** Whether a page was opened on top of the menu item's page (something to go back from). */
        fun hasPendingNavigation(): Boolean = false
        /** Whether navigation is blocked for now (the splash or a forced login is shown). */
        fun isBlocked(): Boolean = false
        /** Shows the open page of the menu item with [intent] as its arguments; false when it is not open. */
        fun bringToFront(itemId: String, intent: Intent): Boolean = false
        /** Whether the page of the menu item is open; with a [state], an open page is brought to the front with it. */
        fun isOpen(itemId: String, state: Intent? = null): Boolean = isShowing(itemId)
        fun notifyNavigationChanged() = onNavigationChanged()
    }

    /** A parent that removes a child page from its own back stack. */
    interface BackStackListener {
        fun popChildFragment(fragment: BaseFragment)
    }

    interface OnSubmoduleClosedListener {
        fun onSubmoduleClosed(fragment: BaseFragment)
    }

    private val injectableFields = mutableListOf<Field>()

    override fun onAttach(context: Context) {
        attachListeners(context, this, injectableFields)
        super.onAttach(context)
    }

    override fun onDetach() {
        detachListeners(this, injectableFields)
        super.onDetach()
    }

    /**
     * The activity (or a host above) that shows pages, or null when there is none. A page shown inside another page
     * (an editor's sub-page such as the category picker) closes itself only, through that page.
     */
    val navigationDelegateOrNull: NavigationDelegate?
        get() = (generateSequence(parentFragment) { it.parentFragment }.firstOrNull { it is NavigationDelegate } as NavigationDelegate?
            ?: activity as? NavigationDelegate)?.let { host ->
            val parent = parentFragment
            if (parent !is OnSubmoduleClosedListener && parent !is BackStackListener) host else object : NavigationDelegate by host {
                override fun close() = closeInParent(parent)
                override fun finish() = closeInParent(parent)
            }
        }

    private fun closeInParent(parent: Fragment) = when (parent) {
        is OnSubmoduleClosedListener -> parent.onSubmoduleClosed(this)
        else -> (parent as BackStackListener).popChildFragment(this)
    }

    /** The navigation host; throws when this fragment is not shown by one. */
    val navigationDelegate: NavigationDelegate
        get() = navigationDelegateOrNull ?: throw IllegalStateException("${javaClass.simpleName} has no NavigationDelegate host")

    fun navigationDelegate(): NavigationDelegate? = navigationDelegateOrNull
    fun navigator(): NavigationDelegate = navigationDelegate
    fun navigation(): NavigationDelegate = navigationDelegate
    fun navigationHost(): NavigationDelegate = navigationDelegate
    fun moduleNavigator(): NavigationDelegate = navigationDelegate
    fun navigationCallback(): NavigationDelegate? = navigationDelegateOrNull
    val mainActivityCallback: NavigationDelegate
        get() = navigationDelegate

    /** The view's lifecycle while there is a view, the fragment's own otherwise. */
    val safeViewLifecycleOwner: LifecycleOwner
        get() = if (view != null) viewLifecycleOwner else this

    fun safeViewLifecycleOwner(): LifecycleOwner = safeViewLifecycleOwner
    fun lifecycleOwner(): LifecycleOwner = safeViewLifecycleOwner
    fun observerLifecycleOwner(): LifecycleOwner = safeViewLifecycleOwner
    val lifecycleHolder: LifecycleOwner
        get() = safeViewLifecycleOwner

    /** Back is handled by the child back stack first, its shown page's own handling before it; true when it was consumed. */
    open fun onBackPressed(): Boolean {
        if (canExecuteTransaction && childFragmentManager.backStackEntryCount > 0) {
            val page = childFragmentManager.fragments.lastOrNull { it is BaseFragment && it.isVisible } as BaseFragment?
            if (page?.onBackPressed() != true) childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    /** Shows a dialog over this fragment, unless transactions are not allowed now. */
    open fun showDialog(dialog: DialogFragment, tag: String?) {
        if (canExecuteTransaction) {
            dialog.show(childFragmentManager, tag)
        }
    }

    fun onDialogRequested(dialog: DialogFragment, tag: String?) = showDialog(dialog, tag)

    /**
     * Shows the dialog unless one with the same tag is already shown; a null tag always shows. It
     * is added at once, so a second call in the same turn finds it.
     */
    fun showIfAbsent(dialog: DialogFragment, tag: String?) {
        if (tag == null) {
            showDialog(dialog, null)
        } else if (canExecuteTransaction && childFragmentManager.findFragmentByTag(tag) == null) {
            dialog.showNow(childFragmentManager, tag)
        }
    }

    fun dismissDialog(tag: String) {
        (childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.takeIf { canExecuteTransaction }?.dismiss()
    }

    fun hideKeyboard() {
        val view = view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        /** Fills the annotated fields of [fragment] from its hosts and remembers them in [fields]. */
        @JvmStatic
        fun attachListeners(context: Context, fragment: Fragment, fields: MutableList<Field>) {
            val parents = generateSequence(fragment.parentFragment) { it.parentFragment }
            var type: Class<*>? = fragment.javaClass
            while (type != null && type != Fragment::class.java) {
                for (field in type.declaredFields) {
                    val child = field.getAnnotation(ChildListener::class.java)
                    val candidates: Sequence<Any?> = when {
                        child != null -> when (child.scope) {
                            ChildListener.HostScope.PARENT -> sequenceOf(fragment.parentFragment)
                            ChildListener.HostScope.ACTIVITY -> sequenceOf(context)
                            ChildListener.HostScope.ANY -> sequenceOf(fragment.parentFragment, context)
                        }
                        field.isAnnotationPresent(Listener::class.java) ->
                            @Suppress("DEPRECATION") sequenceOf(fragment.targetFragment, fragment.parentFragment, context)
                        field.isAnnotationPresent(AutoListener::class.java) -> parents + sequenceOf(context)
                        else -> continue
                    }
                    val host = candidates.firstOrNull { field.type.isInstance(it) }
                    if (host == null && child?.required == true) {
                        throw IllegalStateException("${fragment.javaClass.simpleName} needs a host implementing ${field.type.simpleName}")
                    }
                    field.isAccessible = true
                    field.set(fragment, host)
                    fields.add(field)
                }
                type = type.superclass
            }
        }

        /** Clears the fields filled by [attachListeners], so no host is held after detach. */
        @JvmStatic
        fun detachListeners(fragment: Fragment, fields: MutableList<Field>) {
            fields.forEach { it.set(fragment, null) }
            fields.clear()
        }
    }
}
