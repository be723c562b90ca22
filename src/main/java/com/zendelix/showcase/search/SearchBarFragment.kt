package com.zendelix.showcase.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.BaseModuleFragment

/**
 * A search field in the app bar. Its icon is the menu button (hamburger) or a back arrow; tapping
 * the field opens the search ([SearchAction.OPEN]), the icon of an open search closes it again
 * ([SearchAction.CLOSE]), else it asks for the menu ([SearchAction.MENU]). Every typed change goes
 * to [SearchBarListener.onQueryChanged].
 */
class SearchBarFragment : BaseFragment() {

    enum class SearchAction { MENU, OPEN, CLOSE }

    interface SearchBarListener {
        fun onSearchBarAction(searchBarFragment: SearchBarFragment?, searchAction: SearchAction?)
        fun onQueryChanged(searchBarFragment: SearchBarFragment?, query: String?)
    }

    @BaseFragment.ChildListener
    private var listener: SearchBarListener? = null

    private var icon: ImageButton? = null
    private var input: EditText? = null
    private var progress: ProgressBar? = null
    private var menu: Toolbar? = null
    private var open = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        icon = ImageButton(context).apply {
            setOnClickListener { onIconClicked() }
            bar.addView(this)
        }
        input = EditText(context).apply {
            id = R.id.search_input
            hint = args.getString(ARG_HINT)
            setSingleLine()
            setText(args.getString(ARG_QUERY))
            setOnFocusChangeListener { _, hasFocus -> if (hasFocus) expand() }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    if (open) listener?.onQueryChanged(this@SearchBarFragment, s?.toString())
                }
            })
            bar.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        progress = ProgressBar(context).apply {
            visibility = View.GONE
            bar.addView(this)
        }
        menu = Toolbar(context).apply {
            visibility = View.GONE
            background = null // part of the search field, not a page's app bar
            setOnMenuItemClickListener { (parentFragment as? BaseModuleFragment)?.onMenuItemClick(it) ?: false }
            bar.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        ImageButton(context).apply {
            setImageResource(R.drawable.ic_clear_24dp)
            setOnClickListener { if (args.getBoolean(ARG_CLOSABLE)) collapse() else input?.setText("") }
            bar.addView(this)
        }
        updateIcon()
        return bar
    }

    private fun onIconClicked() = if (open) collapse() else listener?.onSearchBarAction(this, SearchAction.MENU)

    private fun expand() {
        if (open || !requireArguments().getBoolean(ARG_OPENABLE)) return
        open = true
        updateIcon()
        listener?.onSearchBarAction(this, SearchAction.OPEN)
        listener?.onQueryChanged(this, query)
    }

    /** Closes the search: the text is cleared, the keyboard hidden and the host told ([SearchAction.CLOSE]). */
    fun collapse() {
        val wasOpen = open
        open = false
        input?.setText("")
        input?.clearFocus()
        hideKeyboard()
        updateIcon()
        if (wasOpen) listener?.onSearchBarAction(this, SearchAction.CLOSE)
    }

    /** Clears the text; the search stays open. */
    fun clearQuery() {
        input?.setText("")
    }

    /** Shows the actions of [menuRes] beside the field; a tap goes to the host page's onMenuItemClick. */
    fun showMenu(@MenuRes menuRes: Int) {
        menu?.apply {
            this.menu.clear()
            inflateMenu(menuRes)
            visibility = View.VISIBLE
        }
    }

    fun hideMenu() {
        menu?.visibility = View.GONE
    }

    /** Shows a spinner while suggestions load. */
    fun setLoading(loading: Boolean) {
        progress?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    val query: String?
        get() = input?.text?.toString()

    fun isOpen() = open

    private fun updateIcon() = icon?.setImageResource(
        if (open || arguments?.getBoolean(ARG_HAMBURGER) != true) R.drawable.ic_arrow_back_24dp else R.drawable.ic_menu_24dp
    )

    companion object {
        private const val ARG_HINT = "hint"
        private const val ARG_QUERY = "query"
        private const val ARG_HAMBURGER = "hamburger_icon"
        private const val ARG_OPENABLE = "openable"
        private const val ARG_CLOSABLE = "closable"

        /**
         * @param hint the field's hint, [query] its first text
         * @param isHamburgerIcon the closed bar shows the menu icon (else a back arrow)
         * @param isOpenable tapping the field opens the search
         * @param isClosable the clear button also closes the search (else it only clears the text)
         */
        @JvmStatic
        fun newInstance(hint: String?, query: String?, isHamburgerIcon: Boolean, isOpenable: Boolean, isClosable: Boolean) =
            SearchBarFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_HINT, hint)
                    putString(ARG_QUERY, query)
                    putBoolean(ARG_HAMBURGER, isHamburgerIcon)
                    putBoolean(ARG_OPENABLE, isOpenable)
                    putBoolean(ARG_CLOSABLE, isClosable)
                }
            }
    }
}
