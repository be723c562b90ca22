/*
 * Shows an e-mail and password login form whose buttons hand every user action to an
 * EmailLoginListener, and a page that hosts the login sheet under a toolbar. The factory stores an
 * optional merge intent and merge token in the arguments, and onCreateView reads them back to
 * decide whether the merge button is shown and what it passes on. The form keeps one piece of
 * state of its own, whether the password is shown. onCreate restores that state,
 * onSaveInstanceState writes it, and updatePasswordVisibility applies it once the views are bound.
 * EmailLoginPage adds the sheet to its container once and navigates back when the sheet is
 * dismissed.
 */
package com.zendelix.showcase.community.login

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction

/**
 * Holds no login logic of its own: login, registration, password reset and account merge all go to
 * the listener, with the field texts passed as they stand, empty or not, so any checks belong to
 * the listener.
 */
class EmailLoginFragment : BaseFragment() {

    // Region: Interface

    interface EmailLoginListener {
        fun onLogin(fragment: EmailLoginFragment, email: String?, password: String?)
        fun onRegister(fragment: EmailLoginFragment)
        fun onForgotPassword(fragment: EmailLoginFragment)
        fun onMergeAccount(fragment: EmailLoginFragment, accountIntent: Intent)
    }

    // EndRegion

    @BaseFragment.ChildListener
    private var listener: EmailLoginListener? = null

    /**
     * These are bound in onCreateView and stay null until then; the helpers reach them through
     * safe calls, so they do nothing before the view exists.
     */
    private var emailField: EditText? = null
    private var passwordField: EditText? = null
    private var showPasswordButton: ImageView? = null

    /**
     * True while the password shows as plain text; it survives recreation through the
     * state_password_visible key.
     */
    private var passwordVisible: Boolean = false

    companion object EmailLoginFactory {

        /**
         * Both values may be null. The keys written here are the ones onCreateView reads back, so
         * renaming one side silently changes when the merge button appears.
         */
        @JvmStatic
        fun newInstance(accountIntent: Intent?, mergeToken: String?): EmailLoginFragment {
            val bundle = Bundle()
            bundle.putParcelable("login_merge_viewranger_account_intent", accountIntent)
            bundle.putString("viewranger_merge_token", mergeToken)

            val fragment = EmailLoginFragment()
            fragment.arguments = bundle
            return fragment
        }

        /** The login as a page of the navigator: the login sheet, its form and its login, under a toolbar. */
        @JvmStatic
        fun create(): NavigationRequest = EmailLoginPage().apply { arguments = Bundle().apply { putInt("module_title_id", R.string.login) } }
    }

    // Region: Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A first creation has no saved state, so the password starts hidden.
        passwordVisible = savedInstanceState != null && savedInstanceState.getBoolean("state_password_visible")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.create(R.layout.fragment_login_email, inflater, container)

        emailField = holder.findEditText(R.id.edit_text_email)
        // Runs only after emailField is bound, since the stored user name needs a field to go
        // into.
        prefillEmail()

        passwordField = holder.findEditText(R.id.edit_text_password)?.also { editText ->
            editText.imeOptions = EditorInfo.IME_ACTION_SEND
            editText.setOnEditorActionListener { _, actionId, event ->
                // An Enter key reports IME_NULL on its press and again on its release: the release
                // only ends the key whose press has sent the login (else it logs in twice).
                if (event?.action == KeyEvent.ACTION_UP) {
                    true
                } else if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                    // The login fires only when the input method service is found; without it the
                    // action returns false and nothing is sent.
                    val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    if (inputMethodManager != null) {
                        listener?.onLogin(this, emailField?.text?.toString(), passwordField?.text?.toString())
                        // Hiding the keyboard needs the window token of the fragment's view, so
                        // nothing is hidden once the view is gone.
                        view?.apply { inputMethodManager.hideSoftInputFromWindow(windowToken, 0) }
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        }

        showPasswordButton = (holder.findView(R.id.button_show_password) as ImageView?)?.also { imageView ->
            imageView.setOnClickListener { _ ->
                togglePasswordVisibility()
            }
        }

        (holder.findView(R.id.button_login) as Button).apply {
            setOnClickListener { _ ->
                listener?.onLogin(this@EmailLoginFragment, emailField?.text?.toString(), passwordField?.text?.toString())
            }
        }

        val buttonRegister = (holder.findView(R.id.button_register) as Button).also {
            it.setOnClickListener { _ ->
                listener?.onRegister(this)
            }
        }

        val buttonForgotPassword = (holder.findView(R.id.button_forgot_password) as Button).also {
            it.setOnClickListener { _ ->
                listener?.onForgotPassword(this)
            }
        }

        // VR Account mergen
        val buttonVrActivate = holder.findView(R.id.button_vr_activate) as Button?
        // Welchen Intent / Token verwenden?
        // Das was über das Navigation Argument geht, oder das was IntentFactory.viewRangerMergeAccountIntent liefert
        val viewRangerMergeAccountIntent = (arguments?.getParcelable<Intent>("login_merge_viewranger_account_intent")
            ?: IntentFactory.viewRangerMergeAccountIntent(requireContext()))
        val viewRangerMergeToken = arguments?.getString("viewranger_merge_token")
        buttonVrActivate?.apply {
            // Shown only when merging is on, single sign-on is off, a merge intent exists and no
            // merge token was passed; for example, a token given to newInstance hides the button
            // even when an intent is present.
            visibility = if (resources.getBoolean(R.bool.viewranger_merge__enabled)
                && !resources.getBoolean(R.bool.community__single_sign_on__enabled)
                && viewRangerMergeAccountIntent != null
                && viewRangerMergeToken == null
            ) View.VISIBLE else View.GONE
        }
        buttonVrActivate?.setOnClickListener {
            // With a null intent the click does nothing, neither tracking nor calling the
            // listener.
            viewRangerMergeAccountIntent?.apply {
                Analytics.trackCustomEvent("activate_with_profile_clicked")
                listener?.onMergeAccount(this@EmailLoginFragment, this)
            }
        }

        // With dms__enabled both registration and password reset are hidden, leaving login and the
        // merge button.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            buttonRegister.visibility = View.GONE
            buttonForgotPassword.visibility = View.GONE
        }
        // Applies the restored passwordVisible to the new field and icon; without this call a
        // recreated form would hide the password while the state says it is shown.
        updatePasswordVisibility()
        return holder.rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("state_password_visible", passwordVisible)
        super.onSaveInstanceState(outState)
    }

    // EndRegion

    // Region: Helpers

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        updatePasswordVisibility()
    }

    private fun updatePasswordVisibility() {
        // The cursor position is read before the transformation is swapped and set back
        // afterwards; a missing field gives 0.
        val selection = passwordField?.selectionStart ?: 0
        if (passwordVisible) {
            // Password should now be visible
            showPasswordButton?.setImageResource(R.drawable.ic_visibility_off_24dp)
            passwordField?.transformationMethod = VisibleTextTransformation()
        } else {
            // Password should now be hidden
            showPasswordButton?.setImageResource(R.drawable.ic_visibility_24dp)
            passwordField?.transformationMethod = PasswordTransformationMethod()
        }

        // Keep the cursor at its current position
        passwordField?.apply {
            setSelection(selection)
        }
    }

    // Prefills the e-mail field with the stored user name
    private fun prefillEmail() {
        val context = requireContext()
        val communityUserXModule = OAX(context).communityX().user()

        // A null user name leaves the field as the layout has it.
        val userName: String? = communityUserXModule.getUserName()
        if (userName != null) {
            emailField?.apply {
                setText(userName)
            }
        }
    }

    // Shows the text unchanged
    private class VisibleTextTransformation : TransformationMethod {
        /**
         * Returns the text itself, so the field shows exactly what was typed.
         */
        override fun getTransformation(charSequence: CharSequence, view: View): CharSequence {
            return charSequence
        }

        /**
         * Plain text needs no update when focus changes, so this is left empty.
         */
        override fun onFocusChanged(
            view: View, charSequence: CharSequence,
            b: Boolean, i: Int, rect: Rect?
        ) {

        }
    }

    // EndRegion
}

/** The page of [EmailLoginFragment.create]: holds the login sheet as ForceLoginFragment does, and closes with it. */
class EmailLoginPage : NavigationRequest(), BaseDialogFragment.DismissListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        setupToolbar(holder.findView(R.id.toolbar))
        // The child fragment manager restores the sheet after recreation, so the sheet is added
        // only while the container is still empty, and only when canExecuteTransaction allows it.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction().add(R.id.fragment_container, LoginBottomSheetDialog.newInstance()).commit()
        }
        return holder.rootView
    }

    // The sheet closes itself after a login, or on its way to another page
    override fun onDismissed(dialogFragment: BaseDialogFragment) = navigateBack()
}
